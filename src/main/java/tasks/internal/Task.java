/*
 * Abstract task that exposes whether it succeeded and its result value.
 */
package tasks.internal;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();
}

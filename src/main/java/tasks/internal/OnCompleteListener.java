/*
 * Callback that is invoked with a task once it has finished.
 */
package tasks.internal;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}

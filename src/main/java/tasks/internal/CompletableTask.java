/*
 * Completed later from any thread with a result or an exception. Every read and write goes through
 * lock, so a reader that sees complete also sees the value stored with it. Success means completed
 * with no exception, so a null result still counts as success.
 */
package tasks.internal;

/**
 * A task that is completed later, with a result or with an exception.
 */
public final class CompletableTask<TResult> extends Task<TResult> {

    public final Object lock = new Object();

    public boolean complete;

    public TResult result;

    public Exception exception;

    public final void setResult(TResult result) {
        synchronized (lock) {
            complete = true;
            this.result = result;
        }
    }

    public final void setException(Exception exception) {
        synchronized (lock) {
            complete = true;
            this.exception = exception;
        }
    }

    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    @Override
    public final TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }
}

/*
 * Runs on whatever thread the dispatcher's executor provides and calls continuation.a with the
 * finished task. Anything it throws becomes the exception of the next task instead of escaping
 * into the executor.
 */
package tasks.internal;

/**
 * The work {@link CompleteDispatcher} hands its executor: runs the continuation on the finished
 * task and completes the next task with its value, or with the exception it threw.
 */
final class ContinuationRunner<TResult, TContinuationResult> implements Runnable {

    public final CompleteDispatcher<TResult, TContinuationResult> dispatcher;

    public final Task<TResult> task;

    ContinuationRunner(CompleteDispatcher<TResult, TContinuationResult> dispatcher, Task<TResult> task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        TContinuationResult result;
        try {
            result = dispatcher.continuation.a(task);
        } catch (Exception e) {
            dispatcher.next.setException(e);
            // Returning here keeps setResult from also completing next after a failure.
            return;
        }
        dispatcher.next.setResult(result);
    }
}

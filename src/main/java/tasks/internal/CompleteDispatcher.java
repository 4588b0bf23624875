/*
 * Forwards a completed task's continuation work to an executor, keeping the continuation and the
 * receiving task in final fields.
 */
package tasks.internal;

import java.util.concurrent.Executor;

/**
 * An {@link OnCompleteListener} that passes each completed task on to its executor.
 */
public final class CompleteDispatcher<TResult, TContinuationResult> implements OnCompleteListener<TResult> {

    public final Executor executor;

    public final c.b.b.a.e.e<TResult, TContinuationResult> continuation;

    public final CompletableTask<TContinuationResult> next;

    public CompleteDispatcher(
            Executor executor, c.b.b.a.e.e<TResult, TContinuationResult> continuation, CompletableTask<TContinuationResult> next) {
        this.executor = executor;
        this.continuation = continuation;
        this.next = next;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Nothing runs on the completing thread; a ContinuationRunner built from this dispatcher
        // and the task goes to the executor.
        executor.execute(new ContinuationRunner(this, task));
    }
}

package tasks.internal;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * Queue of {@link OnCompleteListener}s that are called for a finished task.
 */
public final class ListenerQueue<TResult> {

    public final Object lock = new Object();

    @GuardedBy("lock")
    public Queue<OnCompleteListener<TResult>> listeners;

    @GuardedBy("lock")
    public boolean executing;

    /**
     * Adds an {@link OnCompleteListener} to the queue.
     */
    public final void enqueue(OnCompleteListener<TResult> listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayDeque<>();
            }
            listeners.add(listener);
        }
    }

    /**
     * Drains the listeners pending for the given {@code task}.
     *
     * <p>A single thread will be chosen to drain the queue.
     */
    public final void drain(Task<TResult> task) {
        OnCompleteListener<TResult> next;
        synchronized (lock) {
            // Null means nothing was ever enqueued. Executing means another thread is draining,
            // and it will also run listeners added meanwhile.
            if (listeners == null || executing) {
                return;
            }
            executing = true;
        }

        while (true) {
            synchronized (lock) {
                // Polling and clearing the flag happen under one lock, so enqueue can run
                // alongside this. Each listener is removed before it runs, so it runs only once
                // per drain.
                next = listeners.poll();
                if (next == null) {
                    executing = false;
                    return;
                }
            }

            // Execute listeners outside of the locks.
            next.onComplete(task);
        }
    }
}

/*
 * Tests ListenerQueue and CompleteDispatcher with CompletableTask. done gives an already finished
 * task to drain with. The tests check that queued listeners run once and in order, including those
 * added during a drain, and that only one thread drains at a time. They also check that a
 * dispatcher runs its continuation on its executor and stores either the result or the thrown
 * exception in the next task.
 */
package tasks.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J19: ListenerQueue and CompleteDispatcher. */
public class TasksTest {

    /**
     * Returns a task that has already succeeded with the given result.
     */
    static CompletableTask<String> done(String result) {
        CompletableTask<String> task = new CompletableTask<>();
        task.setResult(result);
        return task;
    }

    @Test
    public void queuedContinuationCompletesTheNextTask() {
        ListenerQueue<String> queue = new ListenerQueue<>();
        CompletableTask<Integer> next = new CompletableTask<>();
        // The continuation maps the result to its length; Runnable::run executes it immediately.
        queue.enqueue(new CompleteDispatcher<String, Integer>(Runnable::run, task -> task.getResult().length(), next));

        // "four" has length 4, so next must succeed with 4.
        queue.drain(done("four"));

        assertTrue(next.isSuccessful());
        assertEquals(Integer.valueOf(4), next.getResult());
    }

    @Test
    public void drainRunsEachListenerOnceInOrderWithThoseAddedMeanwhile() {
        ListenerQueue<String> queue = new ListenerQueue<>();
        List<String> ran = new ArrayList<>();
        // Draining an empty queue must leave nothing behind that affects later listeners.
        queue.drain(done("nothing queued"));
        queue.enqueue(task -> ran.add("first " + task.getResult()));
        queue.enqueue(task -> {
            ran.add("second");
            queue.enqueue(late -> ran.add("added meanwhile"));
        });

        // The first drain runs all three listeners, including the one enqueued while it ran; the
        // second drain must run none of them again.
        queue.drain(done("x"));
        queue.drain(done("y"));

        assertEquals(List.of("first x", "second", "added meanwhile"), ran);
    }

    @Test
    public void onlyOneThreadDrainsAtATime() throws Exception {
        ListenerQueue<String> queue = new ListenerQueue<>();
        List<String> ran = new ArrayList<>();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        queue.enqueue(task -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Thread drainer = new Thread(() -> queue.drain(done("a")));
        drainer.start();
        // Waits until the other thread is blocked inside the first listener.
        running.await();

        queue.enqueue(task -> ran.add(Thread.currentThread().getName()));
        // While another thread drains, this drain must return without running the new listener.
        queue.drain(done("b"));
        assertTrue(ran.isEmpty());

        release.countDown();
        drainer.join();
        // The listener added meanwhile must run on the draining thread after it is released.
        assertEquals(List.of(drainer.getName()), ran);
    }

    @Test
    public void dispatcherRunsOnItsExecutorAndKeepsTheException() {
        List<Runnable> executor = new ArrayList<>();
        CompletableTask<Integer> next = new CompletableTask<>();
        Exception failure = new Exception("continuation failed");
        // The executor only collects the runnable, so nothing runs until the test calls it.
        new CompleteDispatcher<String, Integer>(executor::add, task -> {
            throw failure;
        }, next).onComplete(done("x"));

        assertFalse(next.isSuccessful());
        // Before the executor runs, next holds neither a result nor an exception.
        assertNull(next.getException());
        executor.get(0).run();

        assertFalse(next.isSuccessful());
        // The exception must be stored as the same instance, not wrapped.
        assertSame(failure, next.getException());
    }
}

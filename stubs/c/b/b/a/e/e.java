/*
 * Continuations may throw checked exceptions.
 */
package c.b.b.a.e;

import tasks.internal.Task;

/**
 * Stand-in for the outside tasks library's continuation: turns a finished task into the next
 * result, and may throw.
 */
public interface e<TResult, TContinuationResult> {

    TContinuationResult a(Task<TResult> task) throws Exception;
}

/*
 * Runs suspend blocks directly on the calling thread, with no dispatch for the first step, and
 * turns their immediate outcome into a completion or a return value. The start and invoke
 * functions call startCoroutineUninterceptedOrReturn: COROUTINE_SUSPENDED means the block will
 * resume the continuation itself later, while a value or a throw is delivered at once. The
 * startUndispatched overloads also install the completion's thread-context elements for that first
 * step. The CompletableContinuation helpers pass the outcome to makeCompletingOnce and return the
 * scope's final state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.JobCancellationException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN as RETRY
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.internal.ScopeCoroutine as CompletableContinuation
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

fun <T> (suspend () -> T).startUndispatched(
        completion: Continuation<T>
) {
    // Every outcome below is delivered to the continuation returned by probeCoroutineCreated, not
    // to completion directly.
    val cont = probeCoroutineCreated(completion)
    val result = try {
        var result: Any?
        val context = completion.context
        // Installs the context's thread-context elements on this thread and keeps the previous
        // values; the finally block restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            result = startCoroutineUninterceptedOrReturn(cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
        result
    } catch (e: Throwable) {
        // A synchronous throw is delivered as a failure, and the return skips the success branch
        // so the continuation is resumed only once.
        cont.resumeWith(Result.failure(e))
        return
    }
    // Any value other than COROUTINE_SUSPENDED is the finished result: a block that returns 5
    // without suspending resumes the continuation with success(5) right here, on the calling
    // thread.
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(Result.success(result as T))
    }
}

fun <R, T> (suspend R.() -> T).startUndispatched(
        receiver: R, completion: Continuation<T>
) {
    val cont = probeCoroutineCreated(completion)
    val result = try {
        var result: Any?
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            result = startCoroutineUninterceptedOrReturn(receiver, cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
        result
    } catch (e: Throwable) {
        cont.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(Result.success(result as T))
    }
}

/**
 * Same delivery as startUndispatched but without touching thread context, so the first step runs
 * with whatever thread-local state the caller has.
 */
fun <T> (suspend () -> T).invokeUndispatched(
        completion: Continuation<T>
) {
    val cont = probeCoroutineCreated(completion)
    val result = try {
        startCoroutineUninterceptedOrReturn(cont)
    } catch (e: Throwable) {
        cont.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(Result.success(result as T))
    }
}

fun <R, T> (suspend R.() -> T).invokeUndispatched(
        receiver: R, completion: Continuation<T>
) {
    val cont = probeCoroutineCreated(completion)
    val result = try {
        startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        cont.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(Result.success(result as T))
    }
}

/**
 * block receives the continuation and returns either COROUTINE_SUSPENDED or its result, which is
 * then delivered by the same rules as above.
 */
fun <T> startDirect(completion: Continuation<T>, block: (Continuation<T>) -> Any?) {
    val cont = probeCoroutineCreated(completion)
    val result = try {
        block(cont)
    } catch (e: Throwable) {
        cont.resumeWith(Result.failure(e))
        return
    }
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> CompletableContinuation<T>.callAndAwait(
        receiver: R, block: suspend R.() -> T
): Any? {
    val result = try {
        // A synchronous throw becomes CompletedExceptionally, so it goes through makeCompletingOnce
        // like any other failure.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // RETRY (COMPLETING_WAITING_CHILDREN) means children are still running; the scope completes
    // later, so the caller is told to suspend.
    val newState1 = makeCompletingOnce(result)
    if (newState1 === RETRY) return COROUTINE_SUSPENDED
    if (newState1 is CompletedExceptionally) {
        throw newState1.cause
    } else {
        return newState1.unboxState()
    }
}

internal fun <T, R> CompletableContinuation<T>.callAndAwaitCatching(
        receiver: R, block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val newState1 = makeCompletingOnce(result)
    if (newState1 === RETRY) return COROUTINE_SUSPENDED
    if (newState1 is CompletedExceptionally) {
        val cause = newState1.cause
        // A cancellation of this very scope does not override the block's outcome: its own
        // exception is thrown if it threw, otherwise its raw result is returned, e.g. "x" even
        // though the scope was cancelled meanwhile.
        if (cause is JobCancellationException && cause.job === this) {
            if (result is CompletedExceptionally) throw result.cause // we know this cancellation comes from us
            return result;
        } else {
            throw cause
        }
    } else {
        return newState1.unboxState()
    }
}

// Handle CompletionState with cancellation and check the result value of block.
// If the final state is exceptional, check [shouldRethrow].
internal fun <T> CompletableContinuation<T>.runAndCheckCancellation(
        shouldRethrow: (Throwable) -> Boolean,
        block: () -> Any?
): Any? {
    val result = try {
        block()
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val newState1 = makeCompletingOnce(result)
    if (newState1 === RETRY) return COROUTINE_SUSPENDED
    if (newState1 is CompletedExceptionally) {
        // When shouldRethrow rejects the final cause, the block's own outcome wins: its exception
        // if it threw, otherwise its raw value, so a block that returned 7 still yields 7.
        if (shouldRethrow(newState1.cause)) {
            throw newState1.cause
        } else {
            if (result is CompletedExceptionally) throw result.cause
            return result
        }
    } else {
        return newState1.unboxState()
    }
}

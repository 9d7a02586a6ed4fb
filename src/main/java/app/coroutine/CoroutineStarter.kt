/*
 * Starts suspend lambdas and continuations through the dispatcher of their context, and hands
 * start-up failures to a continuation. Each starter wraps the continuation with intercepted() so
 * that the first step is dispatched. It then resumes it with Unit via resumeCancellableWith and
 * passes anything thrown to fail.
 */
package app.coroutine

import kotlinx.coroutines.InternalCoroutinesApi as InternalApi
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Resumes the continuation with the failure before throwing it, so the continuation and the caller
 * both see it; every catch block here goes through this and still propagates the exception.
 */
fun Continuation<*>.failAndRethrow(exception: Throwable) {
    resumeWith(Result.failure(exception))
    throw exception
}

fun Continuation<*>.fail(exception: Throwable) = failAndRethrow(exception)

/** Invokes block and [fail]s with exception if thrown */
fun Continuation<*>.invokeOrFail(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        fail(e)
    }
}

@InternalApi
fun <T> (suspend () -> T).startCoroutine(completion: Continuation<T>) {
    try {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.fail(e)
    }
}

@InternalApi
fun Continuation<Unit>.resumeUnitCoroutine(continuation: Continuation<*>) {
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        continuation.fail(e)
    }
}

@InternalApi
fun <R, T> (suspend R.() -> T).startCoroutineWithReceiver(
        receiver: R,
        completion: Continuation<T>,
        onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.fail(e)
    }
}

/*
 * Tracks one subscriber slot through _state, which is null when unallocated, the free sentinel
 * once claimed, the taken sentinel when a wake-up came with no one waiting, or the continuation
 * parked by await. After allocation, every change goes through stateUpdater compare-and-set or
 * getAndSet, so await and resumePending can race on the same slot.
 */
package app.galtador

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

public class FlowSlot : AbstractSlot<SharedFlowImpl<*>>() {
    public companion object {
        @JvmField
        public val stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(FlowSlot::class.java, Any::class.java, "_state")
    }

    @JvmField
    @Volatile
    public var _state: Any? = null

    /**
     * Succeeds only on an unallocated slot and moves it to free; a second call on the same slot
     * returns false.
     */
    override fun tryAllocate(lock: SharedFlowImpl<*>): Boolean {
        @Suppress("KotlinConstantConditions")
        if (_state != null) return false //没有则抢占
        _state = freeSentinel()
        return true
    }

    public suspend fun await() {
        return suspendCancellableCoroutine sc@{ cont ->
            // Park the continuation in the slot, or resume at once if the slot is no longer free
            if (!stateUpdater.compareAndSet(this, freeSentinel(), cont)) {
                cont.resume(Unit)
            }
        }
    }

    /**
     * Returns the slot to null so that tryAllocate can claim it again.
     */
    override fun freeLocked(oldValue: SharedFlowImpl<*>): Array<Continuation<Unit>> {
        @Suppress("UNCHECKED_CAST")
        _state = null;
        return emptyResumes
    }


    public fun resumePending() {
        while (true) {
            // Null means the slot is unallocated, so there is nothing to wake or mark.
            val state = _state ?: return
            if (state === takenSentinel()) return // already marked
            // With no waiter, the slot is marked taken so that the next await fails its
            // compare-and-set and returns at once.
            if (state === freeSentinel()) { //CAS to avoid race
                if (stateUpdater.compareAndSet(this, state, takenSentinel())) {
                    return
                }
            } else if (stateUpdater.compareAndSet(this, state, freeSentinel())) {
                @Suppress("UNCHECKED_CAST")
                val cont = state as CancellableContinuation<Unit>
                cont.resume(Unit)
                return
            }
        }
    }

    /**
     * Resets the slot to free and returns whether it was taken before.
     */
    public fun takeCancelled(): Boolean {
        val old = stateUpdater.getAndSet(this, freeSentinel())
        return old === takenSentinel()
    }
}

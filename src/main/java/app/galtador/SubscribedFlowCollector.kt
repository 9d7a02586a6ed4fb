/*
 * Wraps a collector so that action runs through a SafeCollector when subscription starts. It then
 * recurses into any nested SubscribedFlowCollector, so every layer's action runs outermost first,
 * while emits go straight to the wrapped collector.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galtador

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

public class SubscribedFlowCollector<T>(public val collector:FlowCollector<T>, public val action : suspend (FlowCollector<T>)->Unit ):FlowCollector<T> by collector{
    public suspend fun onSubscription() {
        SafeCollector(collector, coroutineContext).run {
            try {
                action(this)
            } finally {
                releaseIntercepted()
            }
        }
        // 递归调用内层 SubscribedCollector 的订阅事件
        if (collector is SubscribedFlowCollector<*>) {
            collector.onSubscription()
        }
    }
}

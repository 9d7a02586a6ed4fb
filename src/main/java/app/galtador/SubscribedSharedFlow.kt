/*
 * Decorates a SharedFlow so that each collect wraps its collector in a SubscribedFlowCollector;
 * all other members delegate to sharedFlow.
 */
package app.galtador

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

/** 在订阅共享流时执行操作的共享流 */
public class SubscribedSharedFlow<T>(
    public val sharedFlow: SharedFlow<T>,
    public val action :suspend (FlowCollector<T>)->Unit):
    SharedFlow<T> by sharedFlow {

    /**
     * Never returns normally, matching the SharedFlow collect it delegates to.
     */
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        sharedFlow.collect(SubscribedFlowCollector(collector, action))
    }
}

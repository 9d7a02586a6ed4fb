/*
 * Runs select passes in a loop, each on a fresh builder bound to the caller's continuation, until
 * the chosen clause yields false.
 */
package app.select

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * 循环执行 select，直到选中的子句返回 false。
 */
suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    do {
        val result = suspendCoroutineUninterceptedOrReturn<Boolean> { uCont ->
            val select = SelectBuilderImpl<Boolean>(uCont)
            try {
                select.builder()
            } catch (e: Throwable) {
                select.handleBuilderException(e)
            }
            // The lambda's result must be either the Boolean itself or the suspension marker, as
            // suspendCoroutineUninterceptedOrReturn requires.
            select.getResult()
        }
    } while (result)
}

/*
 * Lets any object log under its runtime class name. JvmName gives each explicit-source variant a
 * JVM name distinct from the extension with the same signature.
 */
package app.util

fun Any.debug(s: String?) {
    Logger.debug(this.javaClass, s)
}

@JvmName("debugOf")
fun debug(source: Any, s: String?) = source.debug(s)

fun Any.error(s: String?, e: Throwable? = null) {
    Logger.error(this.javaClass, s, e)
}

@JvmName("errorOf")
fun error(source: Any, s: String?, e: Throwable? = null) = source.error(s, e)

fun Any.info(s: String?) {
    Logger.info(this.javaClass, s)
}

@JvmName("infoOf")
fun info(source: Any, s: String?) = source.info(s)

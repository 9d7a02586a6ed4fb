package app.util

/**
 * The tag is the receiver's runtime class, so subclasses log under their own name.
 */
fun Any.debug(s: String?) {
    Logger.debug(this.javaClass, s)
}

fun Any.error(s: String?, e: Throwable? = null) {
    Logger.error(this.javaClass, s, e)
}

fun Any.info(s: String?) {
    Logger.info(this.javaClass, s)
}

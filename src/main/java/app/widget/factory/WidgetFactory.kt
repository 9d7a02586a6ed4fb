/*
 * Maps a widget type string to its builder: only "element" is handled, and any other type throws
 * RuntimeException.
 */
package app.widget.factory

object WidgetFactory {
    fun createWidget(type: String): WidgetBuilder {
        return when (type) {
            "element" -> {
                ElementWidgetBuilder()
            }
            else -> throw RuntimeException("error widget type: $type")
        }
    }
}

/*
 * Base over widget entities of type T: callers can test whether an image is used, read timestamps
 * and visit the entity without knowing its kind.
 */
package app.widget4

import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

abstract class WidgetWrapper<T> {
    abstract fun containsImage(image: WidgetImage):Boolean
    abstract fun getCreateTime():Long
    abstract fun getModifyTime():Long
    abstract val entity: T
    abstract fun accept(visitor:WidgetEntityHandler)
}

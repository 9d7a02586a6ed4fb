/*
 * Abstract Parcelable base for elements: callers register callbacks in observers and notifyUpdate
 * broadcasts changes to them, while subclasses supply the action, the ElementView manager, an
 * optional export resolver and their order.
 */
package app.entity

import android.os.Parcelable
import androidx.room.Ignore
import app.export.ExportResolver
import app.media.FieldMarker
import me.sysavan.widgetx.view.ElementView
import java.util.UUID
import kotlin.math.abs

abstract class Element2 : Parcelable {

    @Ignore
    @FieldMarker
    var observers = arrayListOf<(Element2) -> Unit>()

    /**
     * Calls each callback in registration order with this element; a callback that throws stops
     * the ones after it.
     */
    fun notifyUpdate() {
        observers.forEach { it.invoke(this) }
    }

    // Random id for this instance; the int hash is made non-negative before widening
    @Ignore
    @FieldMarker
    val uniqueId = abs(UUID.randomUUID().toString().hashCode()).toLong()

    @Ignore
    @FieldMarker
    var title: String = ""

    abstract fun action(): WidgetAction?
    open fun isBackground(): Boolean = false
    abstract val elementManager: ElementView.ElementManager

    /**
     * 创建管理此元素的ElementManager
     * */
    abstract fun createManager(elementView: ElementView): ElementView.ElementManager

    abstract fun createExportResolver(): ExportResolver?

    abstract fun index(): Int
    abstract fun resetOrder(order: Int)
}

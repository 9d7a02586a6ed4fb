/*
 * Room entity, Parcelable and Element2 for a plain shape element with position, size, rotation,
 * colours, border and corner radius. Its draw order comes from the order column and its tap action
 * from parsing the action string. The renderer is app.element.ShapeElement2, cached in a field
 * that Room ignores and that is not parcelled, so each parcelled copy builds its own. Non-null
 * floats and ints use the typed writers. The nullable pivots, timestamps and deleted use
 * writeValue so that null survives.
 */
package app.entity

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.export.ExportResolver
import app.media.FieldMarker
import app.util.booleanToInt
import app.util.parseAction
import me.sysavan.widgetx.view.ElementView

/**
 * A simple shape, stored in table SimpleShapeElement. side: 1 circle, 2 line, 4 rounded rectangle.
 */
@Entity(tableName = "SimpleShapeElement")
data class ShapeElement(
    @PrimaryKey @FieldMarker var id: Long? = null,
    @FieldMarker var widgetId: Long? = null,
    var x: Float = 0F,
    var y: Float = 0F,
    var width: Float = 100F,
    var height: Float = 100F,
    var order: Int = 0,
    var side: Int = 4,
    var rotation: Int = 0,
    var backgroundColor: Int = Color.WHITE,
    var borderColor: Int = Color.DKGRAY,
    var borderWidth: Int = 0,
    var radius: Int = 0,
    var action: String? = null,
    var pivotX: Float? = null,
    var pivotY: Float? = null,
    var rotationVariable: String? = null,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    @FieldMarker var deleted: Int? = false.booleanToInt
) : Element2() {

    @FieldMarker
    @Ignore
    var shapeElementManager: app.element.ShapeElement2? = null

    override fun index() = order

    /**
     * Called when elements are reordered; index then returns the new value.
     */
    override fun resetOrder(order: Int) {
        this.order = order
    }

    /**
     * Parsed from the stored string on each call; the result is not cached.
     */
    override fun action(): WidgetAction? = action.parseAction()

    /**
     * Built once and cached; createManager builds a new one for the given view each time.
     */
    override val elementManager: ElementView.ElementManager
        get() = shapeElementManager ?: app.element.ShapeElement2(this).also { shapeElementManager = it }

    override fun createManager(elementView: ElementView): ElementView.ElementManager = app.element.ShapeElement2(this, elementView)

    override fun createExportResolver(): ExportResolver? = null

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(widgetId)
        // x, y, width and height are non-null floats; a default shape writes 0, 0, 100 and 100.
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
        parcel.writeInt(order)
        // side goes out as a plain int; the default 4 is the rounded rectangle.
        parcel.writeInt(side)
        parcel.writeInt(rotation)
        parcel.writeInt(backgroundColor)
        parcel.writeInt(borderColor)
        parcel.writeInt(borderWidth)
        parcel.writeInt(radius)
        // writeString writes a null action as null, and readString reads it back that way.
        parcel.writeString(action)
        // Pivots are nullable, so writeValue tags them and readValue with as? Float restores null.
        parcel.writeValue(pivotX)
        parcel.writeValue(pivotY)
        parcel.writeString(rotationVariable)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        // deleted is the last value; the constructor's final readValue as? Int must stay last too.
        parcel.writeValue(deleted)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShapeElement> {
        override fun createFromParcel(parcel: Parcel): ShapeElement {
            return ShapeElement(parcel)
        }

        override fun newArray(size: Int): Array<ShapeElement?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Room entity, Parcelable and Element2 for a progress bar element. It keeps progress, max and min
 * as strings and the values it draws as floats. The renderer fills progressTemp, maxTemp and
 * minTemp, and progressPercentage turns them into a 0..1 fraction. Layout, colours and rotation
 * are stored columns. The temp floats and the cached manager are neither stored nor parcelled, so
 * a parcelled copy starts back at 0, 100 and 0. Order comes from the order column, and the action
 * is parsed from the action string.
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
 * A progress bar: type 0 ring, 1 horizontal, 2 vertical. progress, max and min are numbers or
 * templates; the renderer resolves them into the *Temp fields before drawing.
 */
@Entity
data class ProgressElement(
    @PrimaryKey @FieldMarker var id: Long? = null,
    @FieldMarker var widgetId: Long? = null,
    var progress: String? = "50",
    var max: String? = "100",
    var min: String? = "0",
    var x: Float = 0F,
    var y: Float = 0F,
    var width: Float = 200F,
    var height: Float = 20F,
    var order: Int = 0,
    var type: Int = 1,
    var rotation: Int = 0,
    var reverse: Int = false.booleanToInt,
    var backgroundColor: Int = Color.DKGRAY,
    var borderColor: Int = Color.WHITE,
    var progressColor: Int = Color.WHITE,
    var borderWidth: Int = 0,
    var radius: Int = 0,
    var autoCorner: Boolean? = null,
    var action: String? = null,
    var pivotX: Float? = null,
    var pivotY: Float? = null,
    var rotationVariable: String? = null,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    @FieldMarker var deleted: Int? = false.booleanToInt
) : Element2() {

    @Ignore
    @FieldMarker
    var progressTemp: Float = 0F

    @Ignore
    @FieldMarker
    var maxTemp: Float = 100F

    @Ignore
    @FieldMarker
    var minTemp: Float = 0F

    /**
     * Fully qualified because app.entity.ShapeElement, in this same package, would otherwise
     * shadow the renderer class.
     */
    @FieldMarker
    @Ignore
    var progressElementManager: app.element.ShapeElement? = null

    /**
     * type picks one of three predicates; any other number makes all three false.
     */
    fun isCircle() = type == 0

    fun isHorizontal() = type == 1

    fun isVertical() = type == 2

    /**
     * The resolved progress as a fraction of min..max, clamped to 0..1; 0 when max equals min.
     */
    fun progressPercentage(): Float {
        // Worked example: min 0, max 100 and progress 50 give 0.5, while progress 150 gives 1.5,
        // clamped to 1. A reversed range still works: min 100, max 0 and progress 25 give
        // (25-100)/-100 = 0.75.
        val range = maxTemp - minTemp
        // Guards the division; without it, equal bounds would give NaN or infinity.
        if (range == 0F) return 0F
        return ((progressTemp - minTemp) / range).coerceIn(0F, 1F)
    }

    override fun index() = order

    override fun resetOrder(order: Int) {
        // Called when elements are reordered; index then returns the new value.
        this.order = order
    }

    /**
     * Parsed from the stored string on every call, not cached.
     */
    override fun action(): WidgetAction? = action.parseAction()

    /**
     * Built once and cached; createManager builds a new one for the given view each time.
     */
    override val elementManager: ElementView.ElementManager
        get() = progressElementManager ?: app.element.ShapeElement(this).also { progressElementManager = it }

    override fun createManager(elementView: ElementView): ElementView.ElementManager = app.element.ShapeElement(this, elementView)

    override fun createExportResolver(): ExportResolver? = null

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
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
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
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
        parcel.writeString(progress)
        parcel.writeString(max)
        parcel.writeString(min)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
        // order sits between the size floats and type; moving it here means moving the matching
        // readInt too.
        parcel.writeInt(order)
        parcel.writeInt(type)
        parcel.writeInt(rotation)
        // reverse is a boolean stored as an int through booleanToInt.
        parcel.writeInt(reverse)
        parcel.writeInt(backgroundColor)
        parcel.writeInt(borderColor)
        parcel.writeInt(progressColor)
        parcel.writeInt(borderWidth)
        parcel.writeInt(radius)
        // autoCorner is Boolean?, so writeValue keeps all three states: null, true and false.
        parcel.writeValue(autoCorner)
        parcel.writeString(action)
        parcel.writeValue(pivotX)
        parcel.writeValue(pivotY)
        parcel.writeString(rotationVariable)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        // deleted is written last, and no manager or temp values follow it.
        parcel.writeValue(deleted)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProgressElement> {
        override fun createFromParcel(parcel: Parcel): ProgressElement {
            return ProgressElement(parcel)
        }

        override fun newArray(size: Int): Array<ProgressElement?> {
            return arrayOfNulls(size)
        }
    }
}

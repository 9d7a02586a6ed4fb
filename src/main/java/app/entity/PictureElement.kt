/*
 * Represents a picture placed on a widget as a Room entity: position, size, draw order, action
 * text, pivot, rotation variable, timestamps and deleted flag are stored columns. The @Ignore
 * fields hold runtime-only state such as the bitmaps, uri, image and a cached element manager. The
 * object also passes through a Parcel, where writeToParcel and the Parcel constructor must use the
 * same field order, with the nested image last.
 */
package app.entity

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.export.ExportResolver
import app.export.ImageHandler
import app.media.FieldMarker
import app.util.booleanToInt
import app.util.parseAction
import me.sysavan.widgetx.view.ElementView
import kotlin.math.min

// FIELDS ORDER
// id  widgetId  imageId  x  y  width  height  order  action  pivotX  pivotY  rotationVariable  createTime  modifyTime  deleted

@Entity
data class PictureElement @JvmOverloads constructor(
        @PrimaryKey @FieldMarker var id: Long? = null,
        @FieldMarker var widgetId: Long? = null,
        @FieldMarker var imageId: Long? = null,
        var x: Float = 0F,
        var y: Float = 0F,
        var width: Float = 0F,
        var height: Float = 0F,
        var order: Int = 0,
        var action: String? = null,
        var pivotX: Float? = null,
        var pivotY: Float? = null,
        var rotationVariable: String? = null,
        var createTime: Long? = null,
        var modifyTime: Long? = null,
        @FieldMarker var deleted: Int? = false.booleanToInt()
) : Element2() {
    /**
     * Reports the stored order, which resetOrder overwrites, so reordering goes through this one
     * field.
     */
    override fun index() = order

    @FieldMarker
    @Ignore
    var uri: Uri? = null

    @Deprecated("老的云素材要用到", ReplaceWith("image"))
    @Ignore
    var temp: WidgetImage? = null

    @FieldMarker
    @Ignore
    var bitmap: Bitmap? = null

    @Ignore
    var image: WidgetImage? = null

    @Ignore
    @FieldMarker
    var blurCache: Bitmap? = null

    @Ignore
    @FieldMarker
    var imageKey: String? = null
    @Ignore
    @FieldMarker
    var shadowRatio: Float = 0F
    @Ignore
    @FieldMarker
    var usefulShadow: Int = 0

    /**
     * Reads fields in the order writeToParcel writes them; nullable Long, Float and Int values
     * come through readValue, so a written null reads back as null, and the safe casts give null
     * instead of throwing on a mismatched type.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readFloat(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readValue(Int::class.java.classLoader) as? Int) {
        // Read last because it is written last; bitmaps, uri, imageKey and the cached manager are
        // not parcelled, so they hold their defaults after unparcelling.
        image = parcel.readParcelable(WidgetImage::class.java.classLoader)
    }

    /**
     * toInt truncates toward zero, e.g. width 120.7 and height 80.9 give 80.
     */
    fun minSize() = min(width, height).toInt()

    override fun resetOrder(order: Int) {
        this.order = order
    }

    @FieldMarker
    @Ignore
    var pictureElementManager: app.element.ImageElement? = null

    /**
     * Creates an ImageElement on first access and caches it in pictureElementManager, so later
     * reads return that same instance; createManager instead builds a new one bound to the given
     * view on every call.
     */
    override val elementManager: ElementView.ElementManager get() {
        var manager = pictureElementManager
        if (manager == null) {
            manager = app.element.ImageElement(this)
            pictureElementManager = manager
        }
        return manager
    }

    override fun createManager(elementView: ElementView): ElementView.ElementManager = app.element.ImageElement(this, elementView)

    /**
     * Each call builds a new ImageHandler for this element.
     */
    override fun createExportResolver(): ExportResolver = ImageHandler(this)

    /**
     * Nullable boxed fields go through writeValue so null survives; the sequence must match the
     * Parcel constructor field for field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(widgetId)
        parcel.writeValue(imageId)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
        parcel.writeInt(order)
        parcel.writeString(action)
        parcel.writeValue(pivotX)
        parcel.writeValue(pivotY)
        parcel.writeString(rotationVariable)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A null action returns null without calling parseAction.
     */
    override fun action(): WidgetAction? = action?.let { parseAction(it) }

    /**
     * Named CREATOR so Android finds it as the static CREATOR field that Parcelable needs.
     */
    companion object CREATOR : Parcelable.Creator<PictureElement> {
        override fun createFromParcel(parcel: Parcel): PictureElement {
            return PictureElement(parcel)
        }

        override fun newArray(size: Int): Array<PictureElement?> {
            return arrayOfNulls(size)
        }
    }
}

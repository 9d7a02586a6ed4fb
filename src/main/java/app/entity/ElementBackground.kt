/*
 * Room entity, Parcelable and Element2 in one. The background takes part in the element list but
 * keeps the lowest index, ignores reordering and has no action or export resolver. Room stores
 * only the constructor columns other than image. uri, bitmap and the cached manager live in memory
 * only, and of the ignored fields only image crosses a parcel. Nullable numbers go through
 * writeValue, whose type tag lets a null come back as null.
 */
package app.entity

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.element.BackgroundElement
import app.export.ExportResolver
import app.media.FieldMarker
import me.sysavan.widgetx.view.ElementView

/**
 * The background of an element widget: a colour, or an image when imageId is set, drawn with
 * alpha and corner radius over the whole widget.
 */
@Entity
data class ElementBackground(
    @PrimaryKey @FieldMarker var id: Long? = null,
    @FieldMarker var widgetId: Long? = null,
    @FieldMarker var imageId: Long? = null,
    var color: Int? = null,
    var alpha: Int? = null,
    var radius: Int? = null,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    @Ignore var image: WidgetImage? = null
) : Element2() {

    /**
     * Neither stored nor parcelled, so a copy made from a parcel starts with no uri.
     */
    @FieldMarker
    @Ignore
    var uri: Uri? = null

    /**
     * Like uri, it is not parcelled, so a parcelled copy starts with no bitmap.
     */
    @FieldMarker
    @Ignore
    var bitmap: Bitmap? = null

    @FieldMarker
    @Ignore
    var backgroundElementManager: BackgroundElement? = null

    override fun isBackground() = true

    /**
     * Backgrounds sort below every other element and keep their place.
     */
    override fun index() = Int.MIN_VALUE

    /**
     * Ignored, so reordering can never move the background off Int.MIN_VALUE.
     */
    override fun resetOrder(order: Int) = Unit

    override fun action(): WidgetAction? = null

    /**
     * Built once and cached; createManager builds a new one for the given view each time.
     */
    override val elementManager: ElementView.ElementManager
        get() = backgroundElementManager ?: BackgroundElement(this).also { backgroundElementManager = it }

    override fun createManager(elementView: ElementView): ElementView.ElementManager = BackgroundElement(this, elementView)

    override fun createExportResolver(): ExportResolver? = null

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readParcelable(WidgetImage::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(widgetId)
        parcel.writeValue(imageId)
        parcel.writeValue(color)
        parcel.writeValue(alpha)
        parcel.writeValue(radius)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        // Written last so it lines up with the constructor's final readParcelable; a null image
        // reads back as null.
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<ElementBackground> {
        override fun createFromParcel(parcel: Parcel): ElementBackground {
            return ElementBackground(parcel)
        }

        override fun newArray(size: Int): Array<ElementBackground?> {
            return arrayOfNulls(size)
        }
    }
}

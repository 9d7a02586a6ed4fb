/*
 * Holds one image's display settings and travels between Android components through Parcel. The
 * Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package app.model

import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.entity.WidgetAction
import app.util.booleanToInt

data class ImageProperty(
    var uri: Uri,
    var alpha: Int = 255,
    var rotation: Int = 0,
    var radius: Int = 0,
    var isCircle: Int = booleanToInt(false),
    var order: Int = 0,
    var cropRect: Rect? = null,
    var action: WidgetAction? = null,
    var title: String? = null
) : Parcelable {
    /**
     * The reads must match the writes in writeToParcel one for one, so adding, removing or moving
     * a field means changing both places together.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable<Parcelable>(Uri::class.java.classLoader) as Uri,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(Rect::class.java.classLoader),
        parcel.readParcelable(WidgetAction::class.java.classLoader),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeInt(alpha)
        parcel.writeInt(rotation)
        parcel.writeInt(radius)
        parcel.writeInt(isCircle)
        parcel.writeInt(order)
        parcel.writeParcelable(cropRect, flags)
        parcel.writeParcelable(action, flags)
        parcel.writeString(title)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up a static field named CREATOR, and naming the companion CREATOR provides
     * that field.
     */
    companion object CREATOR : Parcelable.Creator<ImageProperty> {
        override fun createFromParcel(parcel: Parcel): ImageProperty = ImageProperty(parcel)
        override fun newArray(size: Int): Array<ImageProperty?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Room row and Parcelable for an image widget bound to an appWidgetId, with per-side padding and
 * an action. imageType and temp are non-null and parcelled with writeInt. The paddings default to
 * 0 but are nullable, so like the ids and timestamps they use writeValue. The image, which Room
 * ignores, is appended to the parcel after the fields.
 */
package app.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.util.booleanToInt

/**
 * An image widget; imageType 0 is a single image, 2 a long picture.
 */
@Entity
data class ImageWidgetEntity(
    @PrimaryKey
    var id: Long? = null,
    var appWidgetId: Int? = null,
    var imageId: Long? = null,
    var imageType: Int = 0,
    var paddingStart: Int? = 0,
    var paddingEnd: Int? = 0,
    var paddingTop: Int? = 0,
    var paddingBottom: Int? = 0,
    var action: String? = null,
    var temp: Int = true.booleanToInt,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    var deleted: Int? = false.booleanToInt
) : Parcelable {

    /**
     * Not stored by Room; travels through the parcel after the fields.
     */
    @Ignore
    var image: WidgetImage? = null

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // Read after the thirteen constructor values, matching the last write in writeToParcel.
        image = parcel.readParcelable(WidgetImage::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(appWidgetId)
        parcel.writeValue(imageId)
        // Non-null, so writeInt; a default widget writes 0, the single-image type.
        parcel.writeInt(imageType)
        // writeValue keeps a null padding as null instead of turning it into 0.
        parcel.writeValue(paddingStart)
        parcel.writeValue(paddingEnd)
        parcel.writeValue(paddingTop)
        parcel.writeValue(paddingBottom)
        parcel.writeString(action)
        // temp pairs with the readInt at the tenth constructor position.
        parcel.writeInt(temp)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        // A null image writes a null marker and reads back as null.
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): ImageWidgetEntity {
            return ImageWidgetEntity(parcel)
        }

        override fun newArray(size: Int): Array<ImageWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Room row for an icon-style widget bound to a home-screen appWidgetId; it is also Parcelable, so
 * it can travel in a Parcel. temp and deleted keep booleans as ints through booleanToInt, with
 * temp starting true and deleted false. Non-null ints are parcelled with writeInt and nullable
 * values with writeValue. Each write must therefore be paired with the same kind of read at the
 * same position.
 */
package app.entity

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.util.booleanToInt

/**
 * An icon-like widget: an image of width x height dp above a title. Stored in table
 * FakeIconWidgetEntity.
 */
@Entity(tableName = "FakeIconWidgetEntity")
data class FakeIconWidget2(
    @PrimaryKey
    var id: Long? = null,
    var appWidgetId: Int? = null,
    var imageId: Long? = null,
    var width: Int = 48,
    var height: Int = 48,
    var title: String? = null,
    var fontSize: Int = 14,
    var textColor: Int = Color.WHITE,
    var imagePaddingTop: Int = 0,
    var textPaddingTop: Int = 0,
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
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // Read after all fifteen constructor values, because writeToParcel appends the image last.
        image = parcel.readParcelable(WidgetImage::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(appWidgetId)
        parcel.writeValue(imageId)
        // Non-null sizes go through writeInt; a default widget writes 48 and 48.
        parcel.writeInt(width)
        parcel.writeInt(height)
        // writeString keeps a null title as null, and readString returns it that way.
        parcel.writeString(title)
        parcel.writeInt(fontSize)
        parcel.writeInt(textColor)
        parcel.writeInt(imagePaddingTop)
        parcel.writeInt(textPaddingTop)
        parcel.writeString(action)
        // temp is non-null and uses writeInt, while the nullable deleted below needs writeValue so
        // that null survives.
        parcel.writeInt(temp)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FakeIconWidget2> {
        override fun createFromParcel(parcel: Parcel): FakeIconWidget2 {
            return FakeIconWidget2(parcel)
        }

        override fun newArray(size: Int): Array<FakeIconWidget2?> {
            return arrayOfNulls(size)
        }
    }
}

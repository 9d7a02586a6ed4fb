/*
 * Describes one picture both as a Room row in the Image table and as a Parcelable. Rendering code
 * gets the crop through cropRect, the corner size through getRadius and the GIF case through
 * isGif, while bitmap holds the decoded picture only in memory. getRadius multiplies as Int and
 * then divides as Float: radius 10 on a 300-pixel shorter side gives 10 * 300 / 100f = 30f.
 * Non-null Int fields are parcelled with writeInt, and nullable ones with writeValue.
 */
package app.entity

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.media.FieldMarker
import app.util.booleanToInt

/**
 * One picture. originPath is the picked original, path the rendered (cropped, shaped) copy;
 * imageKey names a predefined image instead of a file. radius is a percentage of the shorter side.
 * type: 0 plain image, 2 long picture, 3 GIF.
 */
@Entity(tableName = "Image")
data class WidgetImage(
    @PrimaryKey @FieldMarker
    var id: Long? = null,
    var path: String? = null,
    var originPath: String? = null,
    var md5: String? = null,
    var alias: String? = null,
    var type: Int = 0,
    var alpha: Int = 255,
    var rotation: Int = 0,
    var radius: Int = 0,
    // @JvmField: Room finds no getter named getIsCircle for an Int property
    @JvmField var isCircle: Int = false.booleanToInt,
    @ColumnInfo(name = "_left")
    var left: Int? = null,
    @ColumnInfo(name = "_right")
    var right: Int? = null,
    var top: Int? = null,
    var bottom: Int? = null,
    var imageKey: String? = null,
    var shadow: Int? = null,
    var blur: Int? = null,
    var createTime: Long? = null,
    var modifyTime: Long? = null
) : Parcelable {

    /**
     * The decoded picture while a widget is rendered; not stored and not parcelled.
     */
    @Ignore
    @FieldMarker
    var bitmap: Bitmap? = null

    /**
     * True only for type 3. A long picture (2) and a plain image (0) both give false.
     */
    val isGif: Boolean
        get() = type == 3

    /**
     * Null unless all four sides are set.
     */
    fun cropRect(): Rect? {
        // Each side returns null at the first unset one, so a crop with only some sides set is
        // treated as no crop at all.
        val l = left ?: return null
        val t = top ?: return null
        val r = right ?: return null
        val b = bottom ?: return null
        return Rect(l, t, r, b)
    }

    /**
     * The corner radius in pixels for an image whose shorter side is minSide.
     */
    fun getRadius(minSide: Int): Float = radius * minSide / 100f

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long
    )

    /**
     * The order here is the contract with the parcel constructor: id, the four strings, the five
     * plain Ints, the four nullable sides, imageKey, shadow, blur and the two times. bitmap is not
     * written, so a WidgetImage read back from a parcel has a null bitmap.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(path)
        parcel.writeString(originPath)
        parcel.writeString(md5)
        parcel.writeString(alias)
        parcel.writeInt(type)
        parcel.writeInt(alpha)
        parcel.writeInt(rotation)
        parcel.writeInt(radius)
        // isCircle is a non-null Int, so writeInt is enough. It is read back as the tenth
        // constructor argument.
        parcel.writeInt(isCircle)
        // The sides are written as left, right, top, bottom. This differs from Rect's left, top,
        // right, bottom, and it must match the order of the constructor's reads.
        parcel.writeValue(left)
        parcel.writeValue(right)
        parcel.writeValue(top)
        parcel.writeValue(bottom)
        parcel.writeString(imageKey)
        parcel.writeValue(shadow)
        parcel.writeValue(blur)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WidgetImage> {
        override fun createFromParcel(parcel: Parcel): WidgetImage {
            return WidgetImage(parcel)
        }

        override fun newArray(size: Int): Array<WidgetImage?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Room row and Parcelable for a GIF widget bound to an appWidgetId, holding playback settings, an
 * optional audio string and an action. Every field but temp is nullable, so nearly all go through
 * writeValue or writeString and come back as null when unset. temp alone is a non-null flag
 * parcelled with writeInt. The image is ignored by Room and travels only in the parcel, after the
 * fields.
 */
package app.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.util.booleanToInt

/**
 * playType: 0/1 loop, 2 on tap, 3 on power connect, 4 on power disconnect, 5 on screen on.
 * playSpeed is the frame delay in ms; sampleSize the decode subsampling.
 */
@Entity
data class GifWidgetEntity(
    @PrimaryKey
    var id: Long? = null,
    var appWidgetId: Int? = null,
    var imageId: Long? = null,
    var playType: Int? = null,
    var playSpeed: Int? = null,
    var sampleSize: Int? = null,
    var preload: Int? = false.booleanToInt,
    var audio: String? = null,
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
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // Read last, after the thirteen constructor values, matching its place at the end of
        // writeToParcel.
        image = parcel.readParcelable(WidgetImage::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(appWidgetId)
        parcel.writeValue(imageId)
        // playType is written with its type tag, so an unset type stays null instead of turning
        // into the 0 loop mode.
        parcel.writeValue(playType)
        parcel.writeValue(playSpeed)
        parcel.writeValue(sampleSize)
        // preload is nullable, so writeValue keeps null distinct from 0; the reader casts it back
        // with as? Int.
        parcel.writeValue(preload)
        parcel.writeString(audio)
        parcel.writeString(action)
        // The only writeInt here; the constructor reads it with readInt at the same tenth
        // position.
        parcel.writeInt(temp)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        parcel.writeParcelable(image, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GifWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): GifWidgetEntity {
            return GifWidgetEntity(parcel)
        }

        override fun newArray(size: Int): Array<GifWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }
}

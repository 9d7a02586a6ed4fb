/*
 * Carries one cloud list item between screens as a Parcelable, and isWpg and isImage let list code
 * branch on the type code. The parcel constructor reads the eleven fields in the order
 * writeToParcel writes them: two Ints among nine strings. Adding a field therefore means changing
 * both in step.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One shared resource of the cloud lists (api/res/{picture,gif,wpg}/list), with its publisher's
 * nickname, motto, avatar and follow links. type is the server's resource type: 4 a widget package,
 * 8 a picture, 16 a gif (the codes DownloadStarter counts downloads by).
 */
data class DownloadModel(
    val uniqueId: String? = null,
    val type: Int = 0,
    val description: String? = null,
    val previewUrl: String? = null,
    val downloadUrl: String? = null,
    val downloadCount: Int = 0,
    val avatar: String? = null,
    val nickname: String? = null,
    val motto: String? = null,
    val cookapkUrl: String? = null,
    val weiboUrl: String? = null
) : Parcelable {

    /**
     * Only type 4 counts as a package. The default 0 is neither a package nor an image.
     */
    val isWpg get() = type == 4

    /**
     * Both still pictures (8) and animated ones (16) count as images.
     */
    val isImage get() = type == 8 || type == 16

    /**
     * Strings are read with readString, so nulls survive. The two Ints cannot be null and come
     * back as written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uniqueId)
        parcel.writeInt(type)
        parcel.writeString(description)
        parcel.writeString(previewUrl)
        parcel.writeString(downloadUrl)
        parcel.writeInt(downloadCount)
        parcel.writeString(avatar)
        parcel.writeString(nickname)
        parcel.writeString(motto)
        parcel.writeString(cookapkUrl)
        parcel.writeString(weiboUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<DownloadModel> {
        override fun createFromParcel(parcel: Parcel): DownloadModel = DownloadModel(parcel)

        override fun newArray(size: Int): Array<DownloadModel?> = arrayOfNulls(size)
    }
}

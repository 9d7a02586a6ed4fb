/*
 * Describes one download as a Parcelable so that it can travel in a Parcel. create builds the
 * saved path from a directory and a file name.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import app.util.FileStore
import java.io.File

/**
 * What DownloadService fetches: url is saved to filePath (named filename). When targetPath is set,
 * the finished file is also copied into that directory under its MD5.
 */
data class DownloadInfo(
    val url: String,
    val filePath: String,
    val filename: String,
    val targetPath: String?
) : Parcelable {

    /**
     * Missing strings are read back as empty, so url, filePath and filename are never null after
     * parcelling, while targetPath keeps its null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(filePath)
        parcel.writeString(filename)
        parcel.writeString(targetPath)
    }

    override fun describeContents(): Int = 0

    /**
     * The companion serves both as the Parcelable.Creator the platform looks up and as the home of
     * create. Its default file name is computed from the url passed in on each call.
     */
    companion object CREATOR : Parcelable.Creator<DownloadInfo> {
        /**
         * Without a file name the last segment of the url is used, e.g. "https://a/b/c.ttf" is
         * saved as dir/c.ttf.
         */
        fun create(
            dir: File,
            url: String,
            fileName: String = FileStore.getFileNameFromUrl(url),
            targetPath: String? = null
        ): DownloadInfo = DownloadInfo(url, File(dir, fileName).path, fileName, targetPath)

        override fun createFromParcel(parcel: Parcel): DownloadInfo = DownloadInfo(parcel)

        override fun newArray(size: Int): Array<DownloadInfo?> = arrayOfNulls(size)
    }
}

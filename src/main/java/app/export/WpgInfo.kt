package app.export

import android.graphics.Bitmap

/**
 * What a .wpg package shows in the list: its preview image and the values of its metadata file
 * (written by ExportTask.writeMetadata).
 */
class WpgInfo {
    var preview: Bitmap? = null
    var author: String? = null
    var filename: String? = null
    var widgetNum: Int = 1
    var createTime: Long = 0L
}

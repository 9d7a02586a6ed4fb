/*
 * Splits export into two steps: a WidgetBuilder loads a WidgetEntry off the main thread, then the
 * entry supplies a preview binder, its directory name and writeTo. WidgetModel is the shared
 * preview binder and sets the bitmap on the ImageView.
 */
package app.widget.factory

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import app.widget4.ImageViewBinder
import com.google.gson.Gson
import java.io.File

/**
 * One widget of a widget package: ExportPreviewFragment lists its preview model, ExportTask writes
 * it into its own directory of the package.
 */
interface WidgetEntry {
    /**
     * False when the widget could not be loaded; such entries are not exported.
     */
    fun isValid(): Boolean

    fun toModel(): ImageViewBinder

    fun dirName(): String

    fun writeTo(dir: File, gson: Gson, exportTypeface: Boolean)
}

/**
 * Loads the entry of one widget type by its row id. Runs off the main thread.
 */
interface WidgetBuilder {
    fun load(context: Context, id: Long): WidgetEntry
}

/**
 * The preview of one entry in ExportPreviewFragment's list, whose adapter finds its binder by this
 * exact class.
 */
class WidgetModel(private val preview: Bitmap?) : ImageViewBinder() {
    override fun bind(imageView: ImageView) {
        // A null preview clears the image.
        imageView.setImageBitmap(preview)
    }
}

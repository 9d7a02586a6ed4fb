/*
 * Loads an element widget through WidgetRepository2, pairs it with a preview composed from
 * ElementWidget's bitmaps, and exports it. load still returns an entry when the row is missing,
 * and isValid reports that entry as unusable. writeTo writes the PNG preview and the widget as
 * JSON, then the elements as JSON grouped by element class. It then copies every file the
 * elements' export resolvers report into the same directory.
 */
package app.widget.factory

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import app.entity.ElementBackground
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.ProgressElement
import app.entity.ShapeElement
import app.entity.TextElement
import app.export.FontHandler
import app.widget3.WidgetRepository2
import app.widget4.ImageViewBinder
import com.google.gson.Gson
import me.sysavan.widgetx.widget.element.ElementWidget
import java.io.File

/**
 * Loads an element widget (by ElementWidgetEntity id) with its elements and draws its preview.
 */
class ElementWidgetBuilder : WidgetBuilder {
    override fun load(context: Context, id: Long): WidgetEntry {
        val widget = WidgetRepository2().findWidgetById(id)
        // A missing row gives a null widget and a null preview, which the entry reports through
        // isValid.
        return ElementWidgetEntry(context, widget, widget?.let { createPreview(context, it) })
    }

    /**
     * The background (if any) under the elements, at the size of the elements' bitmap.
     */
    private fun createPreview(context: Context, widget: ElementWidgetEntity): Bitmap {
        val elements = ElementWidget.createWidgetBitmap(context, widget)
        // Without a background, the elements bitmap itself is returned as the preview, with no
        // copy made.
        val background = ElementWidget.createBackgroundBitmap(context, widget) ?: return elements
        val preview = Bitmap.createBitmap(elements.width, elements.height, Bitmap.Config.ARGB_8888)
        Canvas(preview).apply {
            // A null source rect takes the whole background and stretches it to fill the elements'
            // bounds, whatever the background's own size.
            drawBitmap(background, null, Rect(0, 0, elements.width, elements.height), null)
            drawBitmap(elements, 0f, 0f, null)
        }
        return preview
    }
}

/**
 * Written as preview.png, widget.json (the widget without its ids) and elements.json (the export
 * copies of the elements by kind, with file names in place of paths), next to the files the
 * elements refer to. Fonts are written only when exportTypeface is set.
 */
class ElementWidgetEntry(
    private val context: Context,
    private val widget: ElementWidgetEntity?,
    private val preview: Bitmap?
) : WidgetEntry {

    override fun isValid(): Boolean = widget != null && preview != null

    override fun toModel(): ImageViewBinder = WidgetModel(preview)

    /**
     * Row id 42 gives element_42.
     */
    override fun dirName(): String = "element_${widget?.id}"

    override fun writeTo(dir: File, gson: Gson, exportTypeface: Boolean) {
        // Nothing at all is written for a widget that failed to load.
        val widget = widget ?: return
        File(dir, "preview.png").outputStream().use {
            // PNG is lossless, so the quality value 100 is ignored.
            preview?.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File(dir, "widget.json").writeText(gson.toJson(widget))
        val elements = widget.getElementsWithBackground()
        // linkedMapOf keeps the keys in this order in elements.json. Each element lands under the
        // key of its own class, and elements of any other class are left out.
        val exported = linkedMapOf(
            "text" to elements.filterIsInstance<TextElement>().map { it.elementManager.getPreviewData() },
            "picture" to elements.filterIsInstance<PictureElement>().map { it.elementManager.getPreviewData() },
            "progress" to elements.filterIsInstance<ProgressElement>().map { it.elementManager.getPreviewData() },
            "shape" to elements.filterIsInstance<ShapeElement>().map { it.elementManager.getPreviewData() },
            "background" to elements.filterIsInstance<ElementBackground>().map { it.elementManager.getPreviewData() }
        )
        File(dir, "elements.json").writeText(gson.toJson(exported))
        elements.forEach { element ->
            val resolver = element.createExportResolver() ?: return@forEach
            // Resolvers that are FontHandlers are skipped unless fonts were requested.
            if (resolver is FontHandler && !exportTypeface) return@forEach
            resolver.getReferencedFiles(context).forEach { file ->
                if (file.exists()) {
                    // Files are copied flat under their own names, replacing any file of that name
                    // already in dir; referenced files that do not exist are skipped.
                    file.copyTo(File(dir, file.name), true)
                }
            }
        }
    }
}

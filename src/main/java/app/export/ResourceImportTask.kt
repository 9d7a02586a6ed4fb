/*
 * Runs the import on an AsyncTask background thread. Each given file is opened as a zip, and every
 * widget.json entry is paired with the elements.json in the same folder. The elements are parsed
 * by type key, and their resolvers restore the referenced files before the widget is saved. The
 * parsed widget loses its id and is marked temp before saving. Ids are collected in entry order
 * and handed over in onPostExecute.
 */
package app.export

import android.content.Context
import android.os.AsyncTask
import app.entity.Element2
import app.entity.ElementBackground
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.ProgressElement
import app.entity.ShapeElement
import app.entity.TextElement
import app.media.AnnotationFilter
import app.util.booleanToInt
import app.util.parseAction
import app.widget3.WidgetRepository2
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.util.zip.ZipFile

/**
 * Imports widget packages as written by ExportTask: every folder of a package holding widget.json
 * and elements.json becomes a new element widget template, and the files its elements refer to
 * are restored from the package. onDone gets the new widget ids on the main thread.
 */
open class ResourceImportTask(
    context: Context,
    private val onDone: (List<Long>) -> Unit
) : AsyncTask<File, Unit, List<Long>>() {

    /**
     * Only the application context is kept, so the background work does not hold on to the passed
     * context.
     */
    private val appContext = context.applicationContext

    /**
     * Maps each top-level key of elements.json to the class its array is parsed into. Elements
     * come out grouped in this list's order, text first and background last.
     */
    private val elementTypes = listOf(
        "text" to TextElement::class.java,
        "picture" to PictureElement::class.java,
        "progress" to ProgressElement::class.java,
        "shape" to ShapeElement::class.java,
        "background" to ElementBackground::class.java
    )

    override fun doInBackground(vararg params: File): List<Long> {
        // Fields left out on export (ids and the like) are left out here too, in both directions
        // as in ExportTask, so Gson never looks into the types of those fields (bitmaps, managers).
        val filter = AnnotationFilter()
        val gson = GsonBuilder()
            .addSerializationExclusionStrategy(filter)
            .addDeserializationExclusionStrategy(filter)
            .create()
        val ids = ArrayList<Long>()
        params.forEach { file ->
            try {
            ZipFile(file).use { zip ->
                zip.entries().toList().filter { it.name.endsWith("widget.json") }.forEach { entry ->
                    val dir = entry.name.removeSuffix("widget.json")
                    val elementsEntry = zip.getEntry(dir + "elements.json") ?: return@forEach
                    val widget = zip.getInputStream(entry).reader().use {
                        gson.fromJson(it, ElementWidgetEntity::class.java)
                    }
                    val byType = zip.getInputStream(elementsEntry).reader().use {
                        gson.fromJson(it, JsonObject::class.java)
                    }
                    val elements = elementTypes.flatMap { (key, type) ->
                        byType.getAsJsonArray(key)?.map { gson.fromJson(it, type) as Element2 }.orEmpty()
                    }
                    elements.forEach { it.createExportResolver()?.unpack(appContext, zip) }
                    widget.id = null
                    widget.temp = true.booleanToInt()
                    ids.add(WidgetRepository2().saveWidgetWithElements(widget.action.parseAction(), elements, widget))
                }
            }
            } catch (e: Exception) {
                // A package that cannot be read stops here; widgets already saved from it keep their ids.
            }
        }
        return ids
    }

    override fun onPostExecute(result: List<Long>) {
        onDone(result)
    }
}

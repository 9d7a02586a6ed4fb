/*
 * Lists archive files by name and fills each row from the archive's contents through SimpleAsync.
 * A preview bitmap and metadata fields are read into a WpgInfo, which is shown only if the row
 * still holds the same file. The root view's tag, set to the file name before loading starts, ties
 * a finished load to its row. Row clicks hand the file path to onClick.
 */
package app.adapter

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.net.toUri
import me.sysavan.base.adapter.BaseBindingAdapter
import app.export.WpgInfo
import app.io.dpToPx
import async.SimpleAsync
import java.io.File
import java.io.InputStreamReader
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemWpgBinding

class WpgFileAdapter(
    val onClick: (String) -> Unit
) :
    BaseBindingAdapter<File, RecyclerItemWpgBinding>() {
    override fun bind(binding: RecyclerItemWpgBinding, position: Int, data: File) {
        // Uses the last path segment as the display name; a path with no segments shows an empty
        // string.
        binding.tvName.text = data.path.toUri().pathSegments.lastOrNull().orEmpty()
        bindWpg(data, binding)
        binding.root.setOnClickListener {
            onClick(data.path)
        }
    }

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): RecyclerItemWpgBinding {
        return RecyclerItemWpgBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<File> {
        return File::class.java
    }

    @SuppressLint("SetTextI18n")
    fun bindWpg(file: File, binding: RecyclerItemWpgBinding) {
        // Set before the load starts so the result handler can tell whether this row was rebound
        // to another file meanwhile.
        binding.root.tag = file.name
        val context = binding.root.context
        SimpleAsync(context) {
            val wpgInfo = WpgInfo()
            // The archive is opened twice: ZipInputStream walks the entries in order, and ZipFile
            // opens the data of each matched entry.
            ZipFile(file).use { zip ->
            file.inputStream().buffered().use { bis ->
                ZipInputStream(bis).use { zis ->
                    while (true) {
                        val zipEntry = zis.nextEntry
                        if (zipEntry != null) {
                            when {
                                // Matching is by substring, so any entry name containing
                                // preview.png counts; a name that also contains metadata takes
                                // this branch because it is checked first.
                                zipEntry.name?.contains("preview.png") == true -> {
                                    zip.getInputStream(zipEntry).use { ins ->
                                        val options = BitmapFactory.Options()
                                        options.apply {
                                            val previewsSize = dpToPx(context, 80)
                                            outHeight = previewsSize
                                            outWidth = previewsSize
                                        }
                                        val preview = BitmapFactory.decodeStream(ins, null, options)
                                        wpgInfo.preview = preview
                                    }
                                }
                                zipEntry.name?.contains("metadata") == true -> {
                                    // 关闭输入流
                                    zip.getInputStream(zipEntry).use { ins ->
                                        InputStreamReader(ins).readLines().forEach {
                                            // Each line is key=value. Lines with no '=' or with
                                            // more than one, such as a=b=c giving three parts, are
                                            // skipped, and unknown keys are ignored.
                                            val pair = it.split("=")
                                            if (pair.size != 2) {
                                                return@forEach
                                            }
                                            val value = pair.last()
                                            wpgInfo.apply {
                                                pair.first().apply {
                                                    // Unparsable numbers fall back: a widgetNum of "x"
                                                    // becomes 1 and a createTime of "x" becomes 0.
                                                    when (pair.first()) {
                                                        "author" -> author = value
                                                        "filename" -> filename = value
                                                        "widgetNum" -> widgetNum = value.toIntOrNull() ?: 1
                                                        "createTime" -> createTime = value.toLongOrNull() ?: 0L
                                                    }
                                                }
                                            }

                                        }

                                    }
                                }
                            }

                        } else {
                            // nextEntry returns null after the last entry, ending the walk; fields
                            // never found keep whatever WpgInfo starts with.
                            break
                        }
                    }
                }
            }
            }
            wpgInfo
        }.postResultSafely { info ->
            if (file.name == binding.root.tag) {
                binding.ivPreview.setImageBitmap(info.preview)
                val author = context.getString(R.string.author_colon, info.author).let {
                    // The widget count is appended only when widgetNum is above 1. With 3, the
                    // text is the author line followed by the count line; with 1 or less, it is
                    // only the author line.
                    val widgetNum = context.getString(R.string.widget_num_colon, info.widgetNum).let { s ->
                        if (info.widgetNum <= 1) {
                            null
                        } else {
                            s
                        }
                    }.orEmpty()
                    "$it$widgetNum"
                }

                binding.tvInfo.text = author
            }
        }.onError { }
    }
}

/*
 * Shows zip entries as image cells, decoding a bitmap only for entries whose name contains
 * preview.png and leaving other entries with no image. zipGetter is called on each load to get the
 * archive that entries are read from.
 */
package app.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import me.sysavan.base.adapter.BaseBindingAdapter
import app.io.dpToPx
import async.SimpleAsync
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import me.sysavan.widgetx.databinding.RecyclerItemWpgPreviewImageBinding

class ZipPreviewAdapter(val zipGetter: () -> ZipFile) :
    BaseBindingAdapter<ZipEntry, RecyclerItemWpgPreviewImageBinding>() {
    override fun bind(binding: RecyclerItemWpgPreviewImageBinding, position: Int, data: ZipEntry) {
        // The entry name tagged here lets the result handler ignore a bitmap that arrives after
        // this cell was rebound.
        binding.root.tag = data.name
        SimpleAsync(binding.root.context) {
            if (data.name?.contains("preview.png") == true) {
                zipGetter().getInputStream(data).use { ins ->
                    BitmapFactory.decodeStream(ins, null, BitmapFactory.Options().apply {
                        outHeight = dpToPx(binding.root, 80)
                        outWidth = outHeight
                    })
                }
            } else null
        }.postResultSafely {
            if (binding.root.tag == data.name) {
                // For non-preview entries the result is null, which clears any image left from an
                // earlier binding.
                binding.ivPreview.setImageBitmap(it)
            }
        }.onError {

        }
    }

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemWpgPreviewImageBinding {
        return RecyclerItemWpgPreviewImageBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<ZipEntry> {
        return ZipEntry::class.java
    }
}

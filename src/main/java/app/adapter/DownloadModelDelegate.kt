/*
 * Binds a downloadable model row from DownloadModel data: a resized preview image, an avatar whose
 * URL is looked up in the background, an optional description, the download count and the
 * nickname. A row click hands the model back through onClick.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.net.toUri
import me.sysavan.base.adapter.BaseBindingAdapter
import app.io.ImageLoader
import app.model.DownloadModel
import app.net.ApiManager
import app.util.ImageUrlBuilder
import app.view.gone
import app.view.visible
import async.SimpleAsync
import me.sysavan.widgetx.databinding.RecyclerItemDownloadModelBinding

class DownloadModelDelegate(val onClick: (DownloadModel) -> Unit) :
    BaseBindingAdapter<DownloadModel, RecyclerItemDownloadModelBinding>() {
    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): RecyclerItemDownloadModelBinding {
        return RecyclerItemDownloadModelBinding.inflate(inflater, parent, false)
    }

    override fun getItemClass(): Class<DownloadModel> {
        return DownloadModel::class.java
    }

    override fun bind(binding: RecyclerItemDownloadModelBinding, position: Int, data: DownloadModel) {
        data.previewUrl?.let {
            ImageLoader.loadUri(
                binding.iv,
                ImageUrlBuilder.buildResizeUrl(it, 450).toUri()
            )
        }
        // The tag records which avatar this row is now bound to, and the image is cleared at once,
        // so a recycled row does not keep showing the previous item's avatar while the lookup
        // runs.
        binding.ivAvatar.tag = data.avatar
        binding.ivAvatar.setImageDrawable(null)
        if (data.avatar != null) {
            // The avatar's upload URL is fetched asynchronously through ApiManager before loading.
            // The empty error handler means a failed lookup leaves ivAvatar empty.
            SimpleAsync(binding.root.context) { ApiManager.getFileUrl(data.avatar) }
                .postResultSafely {
                    // Results that arrive after the row has been rebound to another model fail
                    // this tag check and are dropped. Without it, a slow lookup could paint the
                    // wrong avatar.
                    if (binding.ivAvatar.tag == data.avatar) {
                        ImageLoader.loadUri(binding.ivAvatar, it.toUri())
                    }
                }.setErrorHandler { }
        }
        // A null, empty or whitespace-only description hides tv instead of leaving an empty line.
        if (data.description.isNullOrBlank()) {
            binding.tv.gone()
        } else {
            binding.tv.text = data.description
            binding.tv.visible()
        }
        binding.tvDownloadCount.text = data.downloadCount.toString()
        binding.tvNickname.text = data.nickname
        binding.root.setOnClickListener {
            onClick(data)
        }
    }
}

/*
 * Lists downloadable fonts with a preview, name, size and a download button whose look reflects a
 * state worked out on every bind. The state comes from the last segment of the font URL,
 * URL-decoded, checked first against DownloadService's in-progress names and then against a file
 * of that name in the fonts directory. Button clicks go to the downloadClick lambda with the item
 * and its position; the adapter starts no download itself.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.net.toUri
import app.io.ImageLoader
import app.model.FontData
import app.util.FileStore
import app.view.gone
import app.view.visible
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemFontPreviewBinding
import me.sysavan.widgetx.service.foreground.DownloadService
import java.io.File
import java.net.URLDecoder
import me.sysavan.base.adapter.BaseBindingAdapter

class FontPreviewAdapter(
    val downloadClick: (FontData, Int) -> Unit,
) :
    BaseBindingAdapter<FontData, RecyclerItemFontPreviewBinding>() {
    override fun getItemClass(): Class<FontData> = FontData::class.java

    // 如果没有找到下载文件URL，则返回0，表示可下载
    // 如果有在下载队列里面，返回1，表示下载中
    // 如果有文件，返回2，表示完成
    private fun getDownloadState(context: Context, fontData: FontData): Int {
        // Example: a URL ending in "/My%20Font.ttf" yields "My%20Font.ttf"; a null fontUrl returns
        // 0 at once.
        val fileName =
            fontData.fontUrl?.split(File.separator)?.lastOrNull() ?: return 0
        // The decoded name, here "My Font.ttf", is used for both the queue match and the local
        // file, so state 2 is found only for a file saved under the decoded name.
        val fontName = URLDecoder.decode(fileName)
        val fontDir = FileStore.getFontsDir(context)
        val downloadingFileList = DownloadService.downloadingFiles
        // A null download list compares as not true, so it counts as not downloading; a queue
        // entry is checked before the file, so a file that is still downloading shows state 1.
        return if (downloadingFileList?.contains(fontName) == true) {
            1
        } else if (File(fontDir, fontName).exists()) {
            2
        } else {
            0
        }
    }

    override fun createBinding(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): RecyclerItemFontPreviewBinding =
        RecyclerItemFontPreviewBinding.inflate(inflater, parent, false)

    override fun bind(
        binding: RecyclerItemFontPreviewBinding,
        position: Int,
        data: FontData,
    ) {
        ImageLoader.loadUri(binding.ivPreview, data.previewUrl.toString().toUri())
        binding.tvName.text = data.name
        // A null size counts as 0; for example 2048 becomes 2.0 and is shown as "2.00 M".
        val size = (data.size ?: 0).toFloat() / (1024)
        binding.tvSize.text = String.format("%.2f M", size)
        // The position captured at bind time is what the lambda receives.
        binding.ibDownload.setOnClickListener {
            handleDownloadClick(data, position, it)
        }

        // 根据下载状态来做相应的变更
        when (getDownloadState(binding.root.context, data)) {
            // State 1 swaps the button for a progress bar; states 2 and 0 show the button with the
            // done or download icon, setting both views so a recycled row drops the previous
            // item's state.
            1 -> {
                binding.pbDownloading.visible()
                binding.ibDownload.gone()
            }

            2 -> {
                binding.pbDownloading.gone()
                binding.ibDownload.visible()
                binding.ibDownload.setImageResource(R.drawable.ic_baseline_cloud_done_24)
            }

            0 -> {
                binding.ibDownload.visible()
                binding.pbDownloading.gone()
                binding.ibDownload.setImageResource(R.drawable.ic_baseline_cloud_download_24)
            }

            else -> {
                binding.ibDownload.visible()
                binding.ibDownload.setImageResource(R.drawable.ic_baseline_cloud_download_24)
            }
        }
    }


    private fun handleDownloadClick(
        fontData: FontData,
        position: Int,
        view: View,
    ) {
        downloadClick(fontData, position)
    }
}

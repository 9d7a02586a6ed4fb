/*
 * Shows an image from a path argument in a photo view. The toolbar closes the host activity, and
 * an optional button deletes the file. The path and can-delete flag come from the arguments that
 * newInstance sets. A missing path finishes the activity and returns before path is assigned, so
 * path is only read after setupViews has set it.
 */
package me.sysavan.widgetx.ui.common.photoview.fragments

import android.os.Bundle
import androidx.core.net.toUri
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentOriginImageViewBinding
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import app.util.ensureFileScheme
import app.view.gone
import app.view.visible
import java.io.File

/**
 * 用于展示原始图像的 Fragment
 */
class OriginImageViewFragment : BaseFragment<OriginImageViewActivity, FragmentOriginImageViewBinding>() {

    override fun getLayoutId(): Int = R.layout.fragment_origin_image_view

    lateinit var path: String

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.apply {
            setNavigationOnClickListener {
                hostActivity.finish()
            }
        }
        // The image is loaded only when the argument exists. ensureFileScheme runs before toUri,
        // so setImageURI receives a URI built from the scheme-checked path.
        val imagePath = getArgument<String>(EXTRA_IMAGE_PATH)?.also {
            binding.photoView.setImageURI(it.ensureFileScheme().toUri())
        }
        if (imagePath == null) {
            hostActivity.finish()
            return
        }
        path = imagePath
        // If the flag argument is absent, run is skipped and the button keeps whatever visibility
        // the layout gives it.
        getArgument<Boolean>(EXTRA_CAN_DELETE)?.run {
            if (!this) {
                binding.ibDelete.gone()
            } else {
                binding.ibDelete.visible()
                binding.ibDelete.setOnClickListener {
                    // The file is deleted only if it exists, and the activity finishes either way.
                    File(path).takeIf { it.exists() }?.delete()
                    hostActivity.finish()
                }
            }
        }
    }

    companion object {
        const val EXTRA_IMAGE_PATH = "extra_image_path"
        const val EXTRA_CAN_DELETE = "can_delete"

        @JvmStatic
        fun newInstance(path: String, canDelete: Boolean): OriginImageViewFragment {
            return OriginImageViewFragment().apply {
                arguments = Bundle().also {
                    it.putString(EXTRA_IMAGE_PATH, path)
                    it.putBoolean(EXTRA_CAN_DELETE, canDelete)
                }
            }
        }
    }
}

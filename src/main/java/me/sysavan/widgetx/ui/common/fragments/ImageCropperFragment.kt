/*
 * Lets the user crop a bitmap in a crop view, with a 1:1 ratio, a ratio taken from a widget
 * rectangle, a typed width:height ratio or no fixed ratio, and hands the result to a callback.
 * newInstance sets the bitmap, rectangles and callback as plain properties, and setupViews reads
 * them once the view exists. setupViews also loads the saved ratio lists from preferences and
 * wires the radio buttons and text fields to the crop view's aspect ratio. On confirm, the cropped
 * bitmap goes to the callback, any new typed ratio is stored at the front of the saved lists, and
 * the fragment removes itself.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import app.io.KeyboardHelper
import app.prefs.getIntList
import app.prefs.putIntList
import app.ui.BackPressHandler
import app.view.gone
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentImageCropperBinding

class ImageCropperFragment : BaseFragment<BaseActivity, FragmentImageCropperBinding>(),
    BackPressHandler, CompoundButton.OnCheckedChangeListener {

    /**
     * Set only through newInstance and never written to a Bundle, so a fragment the system
     * recreates has no bitmap.
     */
    lateinit var bitmap: Bitmap
    var cropRect: Rect? = null
    /**
     * A null or empty widgetRect hides the widget-ratio option; otherwise its width and height
     * become the aspect ratio.
     */
    var widgetRect: Rect? = null

    var callback: ImageCropperCallback? = null

    /**
     * A parent fragment or activity that implements the interface takes priority over the callback
     * passed to newInstance.
     */
    private fun resolveCallback(): ImageCropperCallback? {
        return when {
            parentFragment is ImageCropperCallback -> parentFragment as ImageCropperCallback
            activity is ImageCropperCallback -> activity as ImageCropperCallback
            else -> callback
        }
    }

    private fun hideKeyboard(view: View) {
        // The soft input is hidden only when findFocusedView returns a view and the fragment still
        // has an activity window.
        KeyboardHelper.findFocusedView(view.context, binding.etWidth, binding.etHeight)
            ?.let { focusedView ->
                activity?.window?.let { window ->
                    KeyboardHelper.hideSoftInput(focusedView.context, window)
                }
            }
    }

    fun onNavigationClick(view: View) {
        hideKeyboard(view)
        removeSelf()
    }

    /**
     * The widths and heights lists are read once in setupViews, so values saved by an earlier
     * confirm in this same instance are not seen.
     */
    fun onConfirmClick(widths: List<Int>, heights: List<Int>, view: View) {
        val croppedBitmap: Bitmap =
            try {
                binding.civ.croppedImage
            } catch (e: Exception) {
                // If croppedImage throws, its message is shown and the fragment stays open.
                return showToast(e.message.toString())
            }
        // With no callback, the crop is dropped but the fragment still closes.
        resolveCallback()?.onCropped(croppedBitmap, binding.civ.cropRect)

        if (binding.rbFixedRatio.isChecked) {
            hideKeyboard(view)
            // Remember newly entered ratio values at the front of the saved lists
            val newWidth = binding.etWidth.text.toString().toIntOrNull() ?: 1
            if (!widths.contains(newWidth)) {
                // For example, a saved list [16, 4] with a new value of 3 becomes [3, 16, 4],
                // while a value already in the list leaves the list unchanged.
                widths.toMutableList().apply {
                    add(0, newWidth)
                }.let {
                    "fixed_ratio_width".putIntList(it)
                }
            }
            val newHeight = binding.etHeight.text.toString().toIntOrNull() ?: 1
            if (!heights.contains(newHeight)) {
                heights.toMutableList().apply {
                    add(0, newHeight)
                }.let {
                    "fixed_ratio_height".putIntList(it)
                }
            }
        }
        removeSelf()
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // A fragment recreated by the system has no bitmap to crop, so it closes itself.
        if (!::bitmap.isInitialized) {
            removeSelf()
            return
        }
        binding.toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }
        val widths = "fixed_ratio_width".getIntList()
        val heights = "fixed_ratio_height".getIntList()

        binding.btnConfirm.setOnClickListener {
            onConfirmClick(widths, heights, it)
        }

        // This is set before any listener is attached, so onCheckedChanged does not run for the
        // starting choice.
        binding.rbOneToOne.isChecked = true
        binding.rbOneToOne.setOnCheckedChangeListener(this)
        binding.rbFree.setOnCheckedChangeListener(this)
        binding.rbFixedRatio.setOnCheckedChangeListener(this)
        val rect = widgetRect
        if (rect == null || rect.isEmpty) {
            binding.rbWidgetRect.gone()
        } else {
            binding.rbWidgetRect.setOnCheckedChangeListener(this)
        }
        binding.civ.setImageBitmap(bitmap)
        // Posting delays setCropRect until the queued work runs, after the bitmap has been set.
        binding.civ.post {
            applyCropRect()
        }
        // The fields stay disabled until fixed ratio is chosen, and onCheckedChanged enables them.
        binding.etWidth.isEnabled = false
        binding.etHeight.isEnabled = false
        // Fields are prefilled with the most recent saved values, and an empty list gives
        // setText(null), which leaves the field empty.
        binding.etWidth.setText(widths.firstOrNull()?.toString())
        binding.etHeight.setText(heights.firstOrNull()?.toString())
        binding.etWidth.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Pairs the edited width with the current height, so "16" with a blank height gives
            // 16:1.
            override fun afterTextChanged(s: Editable?) {
                if (binding.rbFixedRatio.isChecked) {
                    val newWidth = s.toString().toIntOrNull() ?: 1
                    val newHeight =
                        binding.etHeight.text.toString().toIntOrNull() ?: 1
                    binding.civ.setAspectRatio(newWidth, newHeight)
                }
            }

        })
        binding.etHeight.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (binding.rbFixedRatio.isChecked) {
                    val newWidth =
                        binding.etWidth.text.toString().toIntOrNull() ?: 1
                    val newHeight = s.toString().toIntOrNull() ?: 1
                    binding.civ.setAspectRatio(newWidth, newHeight)
                }
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceStates: Bundle?) {
        super.onViewCreated(view, savedInstanceStates)
        setupViews(savedInstanceStates)
    }

    /**
     * Only the newly checked button is handled. Each choice first disables the ratio fields, and
     * only fixed ratio enables them again.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when {
            isChecked -> {
                binding.etWidth.isEnabled = false
                binding.etHeight.isEnabled = false

                when (buttonView?.id) {
                    R.id.rb_one_to_one -> {
                        binding.civ.setAspectRatio(1, 1)
                    }
                    R.id.rb_widget_rect -> {
                        // If widgetRect is null, the current ratio stays as it is.
                        widgetRect?.let {
                            binding.civ.setAspectRatio(it.width(), it.height())
                        }
                    }
                    R.id.rb_fixed_ratio -> {
                        binding.etWidth.isEnabled = true
                        binding.etHeight.isEnabled = true
                        val newWidth =
                            binding.etWidth.text.toString().toIntOrNull() ?: 1
                        val newHeight =
                            binding.etHeight.text.toString().toIntOrNull() ?: 1
                        binding.civ.setAspectRatio(newWidth, newHeight)
                    }
                    else -> {
                        // Any other button, such as rbFree, removes the ratio constraint.
                        binding.civ.clearAspectRatio()
                    }
                }
            }
        }
    }

    private fun applyCropRect() {
        binding.civ.setCropRect(cropRect)
    }

    /**
     * Back is always consumed and closes the fragment without calling the callback.
     */
    override fun onBackPressed(): Boolean {
        removeSelf()
        return true
    }

    override fun getLayoutId(): Int = R.layout.fragment_image_cropper

    fun interface ImageCropperCallback {
        fun onCropped(bitmap: Bitmap, rect: Rect)
    }

    companion object {

        @JvmStatic
        fun newInstance(
            bitmap: Bitmap,
            cropRect: Rect?,
            widgetRect: Rect,
            callback: ImageCropperCallback,
        ): ImageCropperFragment {
            return ImageCropperFragment().apply {
                this.callback = callback
                this.bitmap = bitmap
                this.cropRect = cropRect
                this.widgetRect = widgetRect
            }
        }

        /**
         * This overload leaves widgetRect null, which hides the widget-ratio option.
         */
        @JvmStatic
        fun newInstance(
            bitmap: Bitmap,
            cropRect: Rect?,
            callback: ImageCropperCallback,
        ): ImageCropperFragment {
            return ImageCropperFragment().apply {
                this.callback = callback
                this.bitmap = bitmap
                this.cropRect = cropRect
            }
        }
    }

}

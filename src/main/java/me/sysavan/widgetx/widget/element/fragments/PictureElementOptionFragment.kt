/*
 * Edits a single picture element on a widget canvas. The element's id and the canvas size come
 * from the fragment arguments, and the element is looked up again through the parent's callback on
 * every access. Each control writes its value into the element and then calls a matching callback
 * method so the parent can redraw. setupViews builds the size, position, action and pivot controls
 * first and then calls updateAllProperties, which the element's observer also re-runs on every
 * change. Blur and shadow edits start a coroutine that blends the bitmap on the IO dispatcher and
 * cancels any blend still running.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.analytics.UmengAnalytics as AnalyticsTracker
import async.SimpleAsync
import app.entity.PictureElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentPictureElementOptionBinding
import me.sysavan.widgetx.ui.drawer.MusicImageFragment
import me.sysavan.widgetx.widget.element.ElementWidgetConfigureActivity
import app.progresspanel.ProgressPanel
import app.util.getDescriptionText
import app.util.serializeAction
import app.view.invisible
import app.view.visible
import kotlin.math.min
import image.blend

class PictureElementOptionFragment :
    BaseFragment<ElementWidgetConfigureActivity, FragmentPictureElementOptionBinding>(),
    ProgressPanel.FragmentProvider {

    /**
     * Holds the blend coroutine that is currently running. tryProcessBitmap cancels it before
     * starting a new one and clears it when done, and onDestroy cancels it.
     */
    private var job: Job? = null

    override fun provideFragmentManager(): FragmentManager = childFragmentManager

    /**
     * Falls back to Point(), which is 0,0, when the argument is absent. That makes the maximums of
     * the width and position controls zero.
     */
    private val canvasSize by lazy {
        arguments?.getParcelable<Point>(KEY_CANVAS_SIZE) ?: Point()
    }

    /**
     * Resolved again on each read. It throws unless the parent is an ElementWidgetFragment that
     * returns a non-null callback.
     */
    internal val callback: PictureOptionCallback
        get() {
            return (parentFragment as? ElementWidgetFragment)?.getPictureOptionCallback()
                ?: throw RuntimeException()
        }

    /**
     * Has no cached copy: each read calls findElement again. It throws only when arguments is
     * null, because a missing id key reads as 0.
     */
    internal val element: PictureElement
        get() {
            val uniqueId = arguments?.getLong(KEY_UNIQUE_ID)
                ?: throw RuntimeException()
            return callback.findElement(uniqueId)
        }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Adds a new observer each time setupListeners runs. The isAdded check stops it from
        // touching the binding once the fragment is detached.
        element.observers.add {
            if (isAdded) {
                updateAllProperties()
            }
        }
    }

    private fun updatePivotFields() {
        // The checkbox means "use the default pivot", so it is checked whenever either coordinate
        // is unset, and then both pivot panels are hidden.
        val isPivotEmpty = element.pivotX == null || element.pivotY == null
        binding.cbPivotCenter.isChecked = isPivotEmpty
        if (isPivotEmpty) {
            binding.layoutPivotX.layoutPanel.invisible()
            binding.layoutPivotY.layoutPanel.invisible()
        } else {
            val pivotX = element.pivotX ?: element.x + element.width / 2
            val pivotY = element.pivotY ?: element.y + element.height / 2
            // Both coordinates are non-null here. They are shown in the panels as truncated ints.
            binding.layoutPivotX.getController()?.applyValue(pivotX.toInt())
            binding.layoutPivotY.getController()?.applyValue(pivotY.toInt())

            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }

    /**
     * Builds the controls whose listeners are attached only once: width, height, position, action
     * and the crop or select-image buttons.
     */
    private fun setupPropertyControls() {
        /*
         * 宽度
         */
        binding.layoutWidth.layoutPanel.addItemFromResource(
            "property_width",
            R.string.width_colon,
            element.width.toInt(),
            canvasSize.x * 2,
            1
        ).addChangeListener { value, _, fromUser ->
            if (fromUser) {
                // Turns the new width into a ratio applied to both sides, so the aspect ratio is
                // kept. For example, width 100 set to 150 gives scale 1.5.
                val scale = value / element.width
                scaleElement(scale)
            }
        }

        /*
         * 高度
         */
        binding.layoutHeight.layoutPanel.addItemFromResource(
            "property_height",
            R.string.height_colon,
            element.height.toInt(),
            (element.height * 1f * (canvasSize.x * 2) / element.width).toInt(),
            1
        ).addChangeListener { value, _, fromUser ->
            if (fromUser) {
                // The height maximum above is the width maximum (twice the canvas width) scaled by
                // the aspect ratio. For example, with a 500-wide canvas and a 200x100 element it
                // is 1000*100/200 = 500.
                val scale = value / element.height
                scaleElement(scale)
            }
        }

        val widthProgressPanel = binding.layoutWidth.layoutPanel.controller
        val heightProgressPanel = binding.layoutHeight.layoutPanel.controller
        // Each size panel gets a lock listener built around the other panel's controller.
        widthProgressPanel.lockListener = PictureSwitchListener(heightProgressPanel)
        heightProgressPanel.lockListener = PictureToggleListener(widthProgressPanel)

        /*
         * 位置x、y
         */
        binding.layoutX.layoutPanel.addItemFromResource(
            "property_x",
            R.string.x_colon,
            element.x.toInt(),
            canvasSize.x,
            1
        )
            .addChangeListener { value, _, _ ->
                element.x = value.toFloat()
                // The x and y listeners react to any change, not only to user input, and report
                // the move after the coordinate is written.
                callback.moveElement(element)
            }
        binding.layoutY.layoutPanel.addItemFromResource(
            "property_y",
            R.string.y_colon,
            element.y.toInt(),
            canvasSize.y,
            1
        )
            .addChangeListener { value, _, _ ->
                element.y = value.toFloat()
                callback.moveElement(element)
            }

        /*
         * action
         */
        updateActionText()
        binding.btnAction.setOnClickListener {
            selectAction()
        }

        updatePivotFields()

        // Elements with an imageKey can swap their image but cannot be cropped. Elements without
        // one can be cropped but offer no image picker.
        if (element.imageKey != null) {
            binding.btnCrop.invisible()
            binding.btnSelectImage.visible()
        } else {
            binding.btnCrop.visible()
            binding.btnSelectImage.invisible()
        }
    }

    /**
     * 缩放元素
     */
    private fun scaleElement(scale: Float) {
        // Ignores a zero or negative scale, such as a width panel dragged to 0.
        if (scale <= 0) return
        // Shifts x and y back by half the growth so the element's centre stays put. For example, x
        // 50 and width 100 at scale 1.5 give dw 50, new x 25 and width 150, and the centre stays
        // at 100.
        val dw = element.width * (scale - 1f)
        element.x = element.x - dw * (1f / 2)
        element.y = element.y - element.height * (scale - 1f) * (1f / 2)
        element.width *= scale
        element.height *= scale
        callback.resizeElement(element)

        /*
         * 更新长宽的属性
         */
        if (binding.layoutWidth.layoutPanel.value != element.width.toInt()) {
            binding.layoutWidth.layoutPanel.controller.applyValue(element.width.toInt())
        }
        if (binding.layoutHeight.layoutPanel.value != element.height.toInt()) {
            binding.layoutHeight.layoutPanel.controller.applyValue(element.height.toInt())
        }
    }

    /*
     * 属性的部分
     */
    private fun updateAllProperties() {
        // True only on the first call after setupViews resets listenersAdded. Later calls, such as
        // those from the element observer, refresh values without attaching the takeIf-guarded
        // listeners again.
        val addListeners = !listenersAdded
        listenersAdded = true
        // Refreshes the panels that setupPropertyControls already built with the element's current
        // geometry.
        binding.layoutWidth.layoutPanel.controller.updateValue(element.width.toInt())
        binding.layoutHeight.layoutPanel.controller.updateValue(element.height.toInt())
        binding.layoutX.layoutPanel.controller.updateValue(element.x.toInt())
        binding.layoutY.layoutPanel.controller.updateValue(element.y.toInt())

        /*
         * 透明度
         */
        binding.layoutAlpha.layoutPanel.addItemFromResource(
            "property_alpha",
            R.string.alpha_colon,
            element.image?.alpha ?: 255,
            255
        ).takeIf { addListeners }?.addChangeListener { value, _, _ ->
            element.image?.alpha = value
            // Alpha defaults to 255 when the element has no image. The listener's write is skipped
            // in that case, but updateAlpha is still called.
            callback.updateAlpha(element)
        }

        /*
         * 圆角
         */
        binding.layoutRadius.layoutPanel.addItemFromResource(
            "property_radius",
            R.string.radius_colon,
            element.image?.radius ?: 0,
            min(element.width, element.height).div(2).toInt()
        ).takeIf { addListeners }?.addChangeListener { value, _, _ ->
            val image = element.image ?: return@addChangeListener
            // The radius maximum is half the shorter side; for example, 200x80 gives 40. With a
            // positive shadow the bitmap is re-blended, otherwise only updateRadius is called.
            image.radius = value

            if ((image.shadow ?: 0) > 0) {
                tryProcessBitmap(image.shadow)
            } else {
                callback.updateRadius(element)
            }
        }

        /*
         * 旋转
         */
        binding.layoutRotation.layoutPanel.addItemFromResource(
            "property_rotation",
            R.string.rotate_colon,
            element.image?.rotation ?: 0,
            360,
            step = 5
        )
            .takeIf { addListeners }?.addChangeListener { value, variableName, _ ->
                element.image?.rotation = value
                // Stores the variable name the panel reports along with the angle, so the rotation
                // can be driven by a variable.
                element.rotationVariable = variableName
                callback.rotateElement(element)
            }
        // Lets the rotation panel open its UI through this fragment's childFragmentManager.
        binding.layoutRotation.getController()?.fragmentProvider = this
        // Restores the panel's locked state when a rotation variable was saved earlier.
        element.rotationVariable?.let {
            binding.layoutRotation.getController()?.lockWithKey(it)
        }

        /*
         * 支点x、y
         */
        binding.cbPivotCenter.setOnCheckedChangeListener { _, isChecked ->
            setPivotEnabled(isChecked)
            callback.updatePivot(element)
        }

        // An unset pivot is shown as 0. Both pivot maximums come from the canvas size.
        binding.layoutPivotX.layoutPanel.addItemFromResource(
            "property_pivot_x",
            R.string.pivot_x_colon,
            if (element.pivotX == null) 0 else element.pivotX!!.toInt(),
            canvasSize.x
        )
            .takeIf { addListeners }?.addChangeListener { value, _, _ ->
                element.pivotX = value.toFloat()
                callback.updatePivot(element)
            }
        binding.layoutPivotY.layoutPanel.addItemFromResource(
            "property_pivot_y",
            R.string.pivot_y_colon,
            if (element.pivotY == null) 0 else element.pivotY!!.toInt(),
            canvasSize.y
        )
            .takeIf { addListeners }?.addChangeListener { value, _, _ ->
                element.pivotY = value.toFloat()
                callback.updatePivot(element)
            }

        /*
         * 模糊
         */
        binding.layoutBlur.layoutPanel.addItemFromResource(
            "property_blur",
            R.string.blur_colon,
            element.image?.blur ?: 0,
            200
        )
            .takeIf { addListeners }?.addChangeListener { value, _, _ ->
                element.image?.blur = value
                // Any blur change triggers a re-blend that uses the current shadow value.
                tryProcessBitmap(element.image?.shadow)
            }

        /*
         * 阴影
         */
        if (element.imageKey != null) {
            // Shadow is offered only for elements without an imageKey. The maximum is 25.
            binding.layoutShadow.layoutPanel.invisible()
        } else {
            binding.layoutShadow.layoutPanel.addItemFromResource(
                "property_shadow",
                R.string.shadow_colon,
                element.image?.shadow ?: 0,
                25
            )
                .addChangeListener { value, _, _ ->
                    element.image?.shadow = value
                    tryProcessBitmap(value)
                }
        }

        /*
         * 层级
         */
        binding.btnUp.setOnClickListener { moveOrderBy(1) }
        binding.btnDown.setOnClickListener { moveOrderBy(-1) }
        binding.btnTop.setOnClickListener {
            // Top and bottom store the Int extremes as the order and pass the same extreme as
            // moveBy.
            element.order = Int.MAX_VALUE
            callback.changeOrder(element, Int.MAX_VALUE)
        }
        binding.btnBottom.setOnClickListener {
            element.order = Int.MIN_VALUE
            callback.changeOrder(element, Int.MIN_VALUE)
        }

        /*
         * 删除
         */
        binding.btnDelete.setOnClickListener {
            callback.removeElement(element)
        }

        /*
         * 裁剪
         */
        binding.btnCrop.setOnClickListener { cropImage() }

        /*
         * 选择图片
         */
        binding.btnSelectImage.setOnClickListener {
            MusicImageFragment.launch(this)
        }
    }

    /**
     * 向某个方向移动layer
     * @param i layer方向
     */
    private fun moveOrderBy(i: Int) {
        // Changes the order by one step and passes the same signed step to the callback.
        element.order += i
        callback.changeOrder(element, i)
    }

    /**
     * 用于自己来控制属性的某些特殊的操作
     */
    interface PictureOptionCallback {
        /**
         * The parent implements these methods and redraws or updates the canvas for each kind of
         * edit made here.
         */
        fun canvasRect(): Rect

        /**
         * 更新元素
         */
        fun updateElement(element: PictureElement)

        /**
         * 删除元素
         */
        fun removeElement(element: PictureElement)

        /**
         * 找元素
         */
        fun findElement(uniqueId: Long): PictureElement

        fun onElementChanged(element: PictureElement)

        /**
         * 旋转元素
         */
        fun rotateElement(element: PictureElement)

        /**
         * 改变元素的层级
         */
        fun changeOrder(element: PictureElement, moveBy: Int)

        /**
         * 移动元素
         */
        fun moveElement(element: PictureElement)

        /**
         * 更新alpha
         */
        fun updateAlpha(element: PictureElement)

        /**
         * 调整大小
         */
        fun resizeElement(element: PictureElement)

        /**
         * 更新支点
         */
        fun updatePivot(element: PictureElement)

        fun updateFill(element: PictureElement)

        /**
         * 更新圆角
         */
        fun updateRadius(element: PictureElement)
    }

    companion object {
        const val KEY_UNIQUE_ID = "unique_id"
        const val KEY_CANVAS_SIZE = "canvasSize"

        /**
         * Packs the element id and canvas size into the arguments that the element and canvasSize
         * properties read later.
         */
        fun newInstance(uniqueId: Long, canvasSize: Point) =
            PictureElementOptionFragment().apply {
                arguments = Bundle().apply {
                    putLong(KEY_UNIQUE_ID, uniqueId)
                    putParcelable(KEY_CANVAS_SIZE, canvasSize)
                }
            }
    }

    /**
     * Re-renders the element's blurred or shadowed bitmap for the given shadow value, using the
     * image's current blur.
     */
    internal fun tryProcessBitmap(shadow: Int?) {
        // Cancels any blend still running so that an older result cannot overwrite a newer one.
        job?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        val key = element.image ?: return
        // Only an explicit shadow of 0 together with blur 0 clears the cache without blending. A
        // null shadow with blur 0 still goes through blend.
        if (shadow == 0 && key.blur == 0) {
            element.blurCache = null
            element.shadowRatio = 0f
            callback.updateElement(element)
            return
        }

        // Takes the context before launching so the coroutine does not call requireContext later.
        val context = requireContext()
        job = GlobalScope.launch(Dispatchers.Main) {
            // The size is captured when the job starts, so the bitmap matches the geometry at the
            // moment of the request.
            val width = element.width
            val height = element.height

            val blur: Bitmap? = withContext(Dispatchers.IO) {
                key.blend(
                    context = context,
                    width = width,
                    height = height,
                    shadow = shadow
                )
            }

            element.usefulShadow = shadow ?: 0 // 设置当前阴影是这个值
            // The ratio is the shadow relative to the width; for example, shadow 10 on width 200
            // gives 0.05. A null shadow is stored as 0.
            element.shadowRatio = (shadow ?: 0) / width
            element.blurCache = blur
            callback.updateElement(element)
            // Cleared after completion so that the next call sees no active job.
            job = null
        }
    }

    override fun getLayoutId() = R.layout.fragment_picture_element_option

    override fun onDestroy() {
        // Stops any pending blend so it does not update the element after the fragment is gone.
        job?.cancel()
        job = null
        super.onDestroy()
    }

    /**
     * Reset in setupViews, so a recreated view hierarchy gets its listeners attached again.
     */
    private var listenersAdded = false

    override fun setupViews(savedInstanceState: Bundle?) {
        listenersAdded = false
        setupPropertyControls()
        updateAllProperties()
    }

    private fun selectAction() {
        val fragment = parentFragment as? ElementWidgetFragment
        // Passes the current action and a fixed list of allowed action type codes. The selection
        // is serialized into the element and the button label is refreshed.
        fragment?.showActionTypeDialog(
            element.action(),
            arrayOf(1, 11, -2, 10007, 8, 2, 3, 5, 6)
        ) {
            element.action = it.serializeAction()
            updateActionText()
        }
    }

    private fun updateActionText() {
        if (element.action == null) {
            // Shows the add-event label when no action is set, otherwise the action's description.
            binding.btnAction.text = getString(R.string.add_event)
        } else {
            binding.btnAction.text = element.action()?.getDescriptionText(requireContext())
        }
    }

    private fun cropImage() {
        // Cropping needs both a source uri and an image. Without either, nothing happens and no
        // event is logged.
        val image = element.uri ?: return
        val image2 = element.image ?: return
        AnalyticsTracker.trackEvent(requireContext(), "element_widget_crop", "label_element_widget")
        val context = requireActivity()
        // Loads the bitmap asynchronously and opens the cropper with the image's current crop rect
        // only when loading returns a result.
        SimpleAsync(context, LoadBitmapFunction(context, image))
            .postResultIfNotNull(
                ShowCropperFunction(image2.cropRect(), this, context)
            )
    }

    /**
     * 切换默认支点
     *
     * @param enable 为true时清除支点
     */
    private fun setPivotEnabled(enable: Boolean) {
        // Reaching the enabled branch clears both pivot coordinates. The other branch places the
        // pivot at the element's centre, so x 40 with width 100 gives pivotX 90.
        if (enable) {
            element.pivotX = null
            element.pivotY = null
            binding.layoutPivotX.layoutPanel.invisible()
            binding.layoutPivotY.layoutPanel.invisible()
        } else {
            val pivotX = element.x + element.width / 2
            element.pivotX = pivotX
            val pivotY = element.y + element.height / 2
            element.pivotY = pivotY
            binding.layoutPivotX.getController()?.applyValue(pivotX.toInt())
            binding.layoutPivotY.getController()?.applyValue(pivotY.toInt())

            binding.layoutPivotX.layoutPanel.visible()
            binding.layoutPivotY.layoutPanel.visible()
        }
    }
}

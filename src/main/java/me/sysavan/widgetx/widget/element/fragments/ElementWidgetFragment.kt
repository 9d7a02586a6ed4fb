/*
 * Edits an element widget. Every element lives in three places that must stay in step: the
 * fragment's own list, the ElementView canvas and the WidgetElementAdapter pages. Each add, remove
 * or reorder therefore updates all three in the same call. A stored widget's elements are loaded
 * off the main thread in setupListeners, and pictures and backgrounds get their bitmaps bound
 * before they reach the canvas. Option pages look up their element by uniqueId through the
 * callback objects built here and mostly just ask for a re-sort of the canvas. Saving runs in a
 * fixed order: onConfirm fixes the widget area on the main thread, processAndSaveWidget caches
 * images, collects variables and writes everything, and processWidget redraws the home-screen
 * widget.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import androidx.core.view.ViewCompat
import app.element.ElementBase
import app.entity.Element2
import app.entity.ElementBackground
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.ProgressElement
import app.entity.ShapeElement
import app.entity.TextElement
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.io.HashUtils
import app.io.ImageLoader
import app.model.WidgetSize
import app.util.TextTemplate
import app.util.booleanToInt
import app.util.CacheUtils.copyUriToCache
import app.util.getDescriptionText
import app.util.isOne
import app.util.parseAction
import app.util.CacheUtils.saveBitmap
import app.util.toFileUri
import app.widget3.WidgetRepository2
import async.SimpleAsync
import com.zhihu.matisse.MimeType
import image.bindBlurAndShadow
import image.bindImage
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentElementWidgetBinding
import me.sysavan.widgetx.ui.common.adapters.WidgetElementAdapter
import me.sysavan.widgetx.view.ElementView
import me.sysavan.widgetx.widget.BackgroundSetup
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.element.ElementWidget
import kotlin.math.min

/**
 * The element widget editor. Elements are edited on the ElementView canvas; the pages below it
 * are the widget options, the element list and one option page per element, which reach the
 * elements through the callbacks made here. Saving stores the widget area (fitted to the elements
 * or set by hand), the elements and the variables they show.
 */
class ElementWidgetFragment : BaseWidgetFragment<FragmentElementWidgetBinding>(),
    ElementListFragment.ElementListHost, ElementWidgetOptionFragment.Callback {

    /**
     * The widget being edited; null for a new one.
     */
    private var widgetEntity: ElementWidgetEntity? = null

    /**
     * Elements in the order they were loaded or added. This list is the source for saving,
     * ordering, nextOrder and lookup by uniqueId, so it must change together with the canvas and
     * the adapter.
     */
    private val elements = ArrayList<Element2>()

    /**
     * Stored elements removed in this session, deleted when the widget is saved.
     */
    private val removedElements = ArrayList<Element2>()

    /**
     * The widget area in canvas coordinates plus the auto-size flag. The same object is handed to
     * ElementWidgetOptionFragment and to the canvas border, so edits made on either side are seen
     * here without copying.
     */
    private val widgetSize = WidgetSize()

    /**
     * The event of a tap on the widget (outside the elements' own events).
     */
    private var action: WidgetAction? = null

    /**
     * showPageOf treats pager pages 0 and 1 as the fixed pages before the element pages, which
     * start at index 2.
     */
    private lateinit var adapter: WidgetElementAdapter

    override fun getLayoutId(): Int = R.layout.fragment_element_widget

    override fun setupViews(savedInstanceState: Bundle?) {
        // The preview takes the widget id as its transition name, so the host's postponed
        // shared-element enter transition can start right away.
        ViewCompat.setTransitionName(binding.layoutPreview, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        BackgroundSetup.bind(requireContext(), binding.background.toggleGroup, binding.layoutPreview)
        // Selecting or clicking on the canvas both switch the pager to that element's page.
        // getBorderRect is how the canvas asks for the widget frame.
        binding.elementView.callback = object : ElementView.Callback {
            override fun onElementSelected(element: Element2?) {
                showPageOf(element)
            }

            override fun onElementClicked(element: Element2?) {
                showPageOf(element)
            }

            override fun getBorderRect(): WidgetSize? {
                if (widgetSize.autoSize) {
                    // In auto-size mode the fitted bounds are written into the shared rectangle,
                    // so anyone reading widgetSize.size afterwards sees them too.
                    widgetSize.size.set(elementsBounds())
                }
                return widgetSize
            }
        }
        // The adapter reads the canvas size through the lambda each time, so pages get the size
        // the view has when they ask, not the size it has now.
        adapter = WidgetElementAdapter(this) { getCanvasSize() }
        binding.viewPager.adapter = adapter
        binding.btnAddText.setOnClickListener { addText() }
        binding.btnAddPicture.setOnClickListener { addPicture() }
        binding.btnAddProgress.setOnClickListener { addProgress() }
        binding.btnAddShape.setOnClickListener { addShape() }
        binding.btnAddBackground.setOnClickListener { addBackground() }
        binding.btnEvent.setOnClickListener {
            // Only the listed action types are offered. The chosen action is kept in the field and
            // written only when the widget is saved.
            showActionTypeDialog(action, arrayOf(1, 11, -2, 10007, 9, 2, 3, 5, 6)) {
                action = it
                updateEventButton()
            }
        }
    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Only an existing widget has anything to restore; a new one keeps the defaults and an
        // empty canvas.
        val widget = widgetEntity ?: return
        action = widget.action.parseAction()
        updateEventButton()
        widgetSize.autoSize = widget.autoSize.isOne()
        // The stored offset and size become a rectangle. For example, offset (10, 20) with width
        // 100 and height 50 gives left 10, top 20, right 110, bottom 70.
        widgetSize.size.set(
            widget.offsetX, widget.offsetY, widget.offsetX + widget.width, widget.offsetY + widget.height
        )
        binding.layoutPreview.backgroundType = widget.background ?: 0
        val context = requireContext()
        // Elements are queried and their images decoded inside the async block; only the result
        // callback touches the list, the canvas and the adapter.
        SimpleAsync(context) {
            WidgetRepository2().queryElements(widget).onEach { element ->
                when (element) {
                    is PictureElement -> {
                        // The uri is rebuilt from the stored original path so that
                        // processAndSaveWidget can write the image of a loaded picture again.
                        // Without an original path the uri stays null, and the picture is skipped
                        // on save.
                        element.uri = element.image?.originPath?.let { Uri.parse(it.toFileUri()) }
                        val image = element.image
                        // A blur or shadow above 0 needs the processed bitmap; otherwise the plain
                        // image is bound. A missing image counts as 0 for both.
                        if ((image?.blur ?: 0) > 0 || (image?.shadow ?: 0) > 0) {
                            element.bindBlurAndShadow(context)
                        } else {
                            element.bindImage(context)
                        }
                    }
                    is ElementBackground -> {
                        element.uri = element.image?.originPath?.let { Uri.parse(it.toFileUri()) }
                        element.bindImage(context)
                    }
                }
            }
        }.postResultSafely { loaded ->
            loaded.forEach { it.title = titleOf(it) }
            // Loaded elements go to the list, the canvas and the adapter together, just as
            // addElement does for a single element.
            elements.addAll(loaded)
            binding.elementView.addElements(loaded)
            adapter.addElements(loaded)
            adapter.notifyDataSetChanged()
        }.setErrorHandler {
            handleError(it, context)
        }
    }

    private fun updateEventButton() {
        // Shows the description of the chosen action, or the add-event label while there is none.
        binding.btnEvent.text = action?.getDescriptionText(requireContext()) ?: getString(R.string.add_event)
    }

    /**
     * Any type not listed, ElementBackground included, gets the background title.
     */
    private fun titleOf(element: Element2): String = getString(
        when (element) {
            is TextElement -> R.string.element_text
            is PictureElement -> R.string.picture
            is ProgressElement -> R.string.element_progress
            is ShapeElement -> R.string.element_shape
            else -> R.string.element_background
        }
    )

    /**
     * Element pages sit after the two fixed pages, so the element at adapter index 0 opens page 2.
     * A null or unknown element opens page 0 when the widget has no elements and page 1 otherwise;
     * for example, removing the last element lands on page 0.
     */
    private fun showPageOf(element: Element2?) {
        val index = element?.let { adapter.indexOfElement(it) } ?: -1
        binding.viewPager.currentItem = when {
            index >= 0 -> index + 2
            elements.isEmpty() -> 0
            else -> 1
        }
    }

    /**
     * The canvas's current measured size in pixels; it is 0 by 0 before layout.
     */
    override fun getCanvasSize(): Point = Point(binding.elementView.width, binding.elementView.height)

    override fun getWidgetSize(): WidgetSize = widgetSize

    override fun onUpdate() {
        binding.elementView.invalidate()
    }

    /**
     * The drawn bounds of all foreground elements, or the whole canvas when there are none.
     */
    private fun elementsBounds(): RectF {
        // Takes the union of the clip rectangles of all non-background elements. RectF.union with
        // an empty receiver simply takes the other rectangle, so the first element sets the
        // starting bounds.
        val bounds = RectF()
        binding.elementView.elements.forEach { manager ->
            if (!manager.getElementData().isBackground()) {
                manager.getClipRect()?.let { bounds.union(it) }
            }
        }
        // The fallback covers both no foreground elements and elements with no clip rect. For
        // example, a 1080 by 1080 view gives 0, 0, 1080, 1080.
        if (bounds.isEmpty) {
            bounds.set(0f, 0f, binding.elementView.width.toFloat(), binding.elementView.height.toFloat())
        }
        return bounds
    }

    //region 添加元素
    private fun nextOrder(): Int = (elements.filter { !it.isBackground() }.maxOfOrNull { it.index() } ?: -1) + 1

    /**
     * The element goes into the list and the adapter before the canvas. That way its page already
     * exists when the canvas's selection callback asks showPageOf for it.
     */
    private fun addElement(element: Element2) {
        element.title = titleOf(element)
        elements.add(element)
        adapter.addElement(element)
        adapter.notifyDataSetChanged()
        // The canvas selects the new element and its page is shown through the callback.
        binding.elementView.addElement(element)
    }

    /**
     * nextOrder returns the highest foreground order plus 1, or 0 when there is none; for example,
     * orders 0, 1 and 3 give 4. A new text therefore lands above all other foreground elements, a
     * quarter in from the left and halfway down.
     */
    private fun addText() {
        val canvas = getCanvasSize()
        addElement(
            TextElement(
                text = getString(R.string.element_default_text),
                x = canvas.x / 4f,
                y = canvas.y / 2f,
                order = nextOrder(),
                createTime = System.currentTimeMillis(),
                modifyTime = System.currentTimeMillis()
            )
        )
    }

    private fun addPicture() {
        // The picked image is loaded as a thumbnail off the main thread. The element is built only
        // in the result callback, once the bitmap's size is known.
        selectImage(MimeType.ofImage()) { uri ->
            val activity = requireActivity()
            SimpleAsync(activity) {
                ImageLoader.fetchThumbnailBitmap(activity, uri)
            }.postResultSafely { bitmap ->
                val canvas = getCanvasSize()
                // The picture starts at most half the canvas in either direction.
                val scale = min(canvas.x / 2f / bitmap.width, canvas.y / 2f / bitmap.height)
                // Example: a 1080 by 1080 canvas and a 2000 by 1000 thumbnail give scale min(0.27,
                // 0.54) = 0.27. The picture is then 540 by 270, placed at (270, 405) so that it is
                // centred.
                val width = bitmap.width * scale
                val height = bitmap.height * scale
                addElement(
                    PictureElement(
                        x = (canvas.x - width) / 2,
                        y = (canvas.y - height) / 2,
                        width = width,
                        height = height,
                        order = nextOrder(),
                        createTime = System.currentTimeMillis(),
                        modifyTime = System.currentTimeMillis()
                    ).apply {
                        this.uri = uri
                        this.bitmap = bitmap
                        // The new WidgetImage has no md5, which is what makes processAndSaveWidget
                        // hash the picked file and copy it into the cache on save.
                        image = WidgetImage(createTime = System.currentTimeMillis())
                    }
                )
            }.setErrorHandler {
                handleError(it, activity)
            }
        }
    }

    private fun addProgress() {
        val canvas = getCanvasSize()
        // Progress and shape elements come with their own default width and height, which are used
        // here to centre them on the canvas.
        val element = ProgressElement(order = nextOrder(), createTime = System.currentTimeMillis())
        element.x = (canvas.x - element.width) / 2
        element.y = (canvas.y - element.height) / 2
        addElement(element)
    }

    private fun addShape() {
        val canvas = getCanvasSize()
        val element = ShapeElement(order = nextOrder(), createTime = System.currentTimeMillis())
        element.x = (canvas.x - element.width) / 2
        element.y = (canvas.y - element.height) / 2
        addElement(element)
    }

    private fun addBackground() {
        // A widget has one background.
        elements.firstOrNull { it is ElementBackground }?.let {
            showPageOf(it)
            return
        }
        // The background starts fully opaque with no corner radius, the same values onReset
        // restores.
        addElement(ElementBackground(alpha = 255, radius = 0, createTime = System.currentTimeMillis()))
    }
    //endregion

    //region 元素操作
    private fun refresh() {
        // Every property change reported by an option page ends in this re-sort of the canvas.
        binding.elementView.sortElements()
    }

    /**
     * Removed elements are remembered so that stored ones can be deleted on save. The pager then
     * moves to the page showPageOf(null) picks.
     */
    private fun removeElement(element: Element2) {
        elements.remove(element)
        removedElements.add(element)
        binding.elementView.removeElement(element)
        adapter.removeElement(element)
        adapter.notifyDataSetChanged()
        showPageOf(null)
    }

    /**
     * The option pages set the element's order before calling: one step up or down (swapped with
     * the element that had that order), or Int.MAX_VALUE / Int.MIN_VALUE for top and bottom. The
     * orders are then renumbered from 0.
     */
    private fun changeOrder(element: Element2, offset: Int) {
        // Example of one step up: the element had order 2 and its page set it to 3. The other
        // element already at 3 is set to 3 - 1 = 2, so the two swap places.
        if (offset == 1 || offset == -1) {
            elements.firstOrNull { it !== element && !it.isBackground() && it.index() == element.index() }
                ?.resetOrder(element.index() - offset)
        }
        // Renumbering by sorted order closes gaps and pulls Int.MAX_VALUE and Int.MIN_VALUE back
        // into range; for example, orders 0, 1 and MAX_VALUE become 0, 1 and 2. Background
        // elements keep their own order.
        elements.filter { !it.isBackground() }
            .sortedBy { it.index() }
            .forEachIndexed { index, it -> it.resetOrder(index) }
        binding.elementView.sortElements()
        adapter.sortElements()
    }

    /**
     * Throws NoSuchElementException when no element has the uniqueId. The cast is unchecked, so a
     * wrong type only fails with ClassCastException where the caller uses the result as its
     * concrete type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Element2> find(uniqueId: Long): T = elements.first { it.uniqueId == uniqueId } as T

    /**
     * The background page's default crop is the widget area (the fitted bounds in auto-size mode)
     * moved to 0,0. For example, an area from (100, 200) to (500, 400) gives a crop of 0, 0, 400,
     * 200.
     */
    fun createBackgroundCallback(): ElementBackgroundFragment.BackgroundHost =
        object : ElementBackgroundFragment.BackgroundHost {
            override fun pickImage(callback: (Uri) -> Unit) = selectImage(MimeType.ofImage(), callback)
            override fun findElement(uniqueId: Long): ElementBackground = find(uniqueId)
            override fun getDefaultCropRect(): Rect {
                val size = if (widgetSize.autoSize) elementsBounds() else widgetSize.size
                return Rect(0, 0, size.width().toInt(), size.height().toInt())
            }

            // After a reset the uri and bitmap are null, so processAndSaveWidget writes no image
            // file for this background.
            override fun onReset(element: ElementBackground) {
                element.image = null
                element.uri = null
                element.bitmap = null
                element.color = null
                element.alpha = 255
                element.radius = 0
                refresh()
            }

            override fun onColorChanged(element: ElementBackground) = refresh()
            override fun onAlphaChanged(element: ElementBackground) = refresh()
            override fun onRadiusChanged(element: ElementBackground) = refresh()
            override fun onImageCropped(element: ElementBackground) = refresh()
            override fun onClear() = refresh()
        }

    /**
     * Picture pages get the whole canvas as their bounds. Every change only needs a re-sort, while
     * removal and reordering go through the shared removeElement and changeOrder.
     */
    fun getPictureOptionCallback(): PictureElementOptionFragment.PictureOptionCallback =
        object : PictureElementOptionFragment.PictureOptionCallback {
            override fun canvasRect(): Rect = Rect(0, 0, binding.elementView.width, binding.elementView.height)
            override fun updateElement(element: PictureElement) = refresh()
            override fun removeElement(element: PictureElement) = this@ElementWidgetFragment.removeElement(element)
            override fun findElement(uniqueId: Long): PictureElement = find(uniqueId)
            override fun onElementChanged(element: PictureElement) = refresh()
            override fun rotateElement(element: PictureElement) = refresh()
            override fun changeOrder(element: PictureElement, moveBy: Int) =
                this@ElementWidgetFragment.changeOrder(element, moveBy)
            override fun moveElement(element: PictureElement) = refresh()
            override fun updateAlpha(element: PictureElement) = refresh()
            override fun resizeElement(element: PictureElement) = refresh()
            override fun updatePivot(element: PictureElement) = refresh()
            override fun updateFill(element: PictureElement) = refresh()
            override fun updateRadius(element: PictureElement) = refresh()
        }

    /**
     * The progress and shape hosts are properties made once with the fragment, whereas the
     * picture, text and background hosts are new objects on each call. All of them only forward to
     * refresh, removeElement and changeOrder.
     */
    val progressOptionCallback: ProgressElementOptionFragment.ElementCallback =
        object : ProgressElementOptionFragment.ElementCallback {
            override fun findElement(uniqueId: Long): ProgressElement = find(uniqueId)
            override fun onStyleChanged(element: ProgressElement) = refresh()
            override fun onColorChanged(element: ProgressElement) = refresh()
            override fun onWidthChanged(element: ProgressElement) = refresh()
            override fun onRemove(element: ProgressElement) = removeElement(element)
            override fun onHeightChanged(element: ProgressElement) = refresh()
            override fun onRotationChanged(element: ProgressElement) = refresh()
            override fun onRadiusChanged(element: ProgressElement) = refresh()
            override fun onPivotChanged(element: ProgressElement) = refresh()
            override fun onBorderWidthChanged(element: ProgressElement) = refresh()
            override fun onTypeChanged(element: ProgressElement) = refresh()
            override fun onPositionChanged(element: ProgressElement) = refresh()
            override fun onOrderChanged(element: ProgressElement, direction: Int) = changeOrder(element, direction)
            override fun onProgressToggled(element: ProgressElement) = refresh()
            override fun onAutoCornerChanged(element: ProgressElement) = refresh()
        }

    val simpleShapeOptionCallback: SimpleShapeElementOptionFragment.ElementActions =
        object : SimpleShapeElementOptionFragment.ElementActions {
            override fun findElement(uniqueId: Long): ShapeElement = find(uniqueId)
            override fun onDelete(element: ShapeElement) = removeElement(element)
            override fun onOrderChanged(element: ShapeElement, offset: Int) = changeOrder(element, offset)
            override fun onXChanged(element: ShapeElement) = refresh()
            override fun onColorChanged(element: ShapeElement) = refresh()
            override fun onSideChanged(element: ShapeElement) = refresh()
            override fun onBorderWidthChanged(element: ShapeElement) = refresh()
            override fun onWidthChanged(element: ShapeElement) = refresh()
            override fun onHeightChanged(element: ShapeElement) = refresh()
            override fun onRotationChanged(element: ShapeElement) = refresh()
            override fun onRadiusChanged(element: ShapeElement) = refresh()
            override fun onPivotChanged(element: ShapeElement) = refresh()
        }

    /**
     * onStyleChanged also receives the old style, but the canvas only needs the re-sort.
     */
    fun getTextOptionCallback(): TextElementOptionFragment.ElementActionListener =
        object : TextElementOptionFragment.ElementActionListener {
            override fun onPositionChanged(element: TextElement) = refresh()
            override fun onTextSizeChanged(element: TextElement) = refresh()
            override fun onWidthChanged(element: TextElement) = refresh()
            override fun onTextUpdated(element: TextElement) = refresh()
            override fun onRotationChanged(element: TextElement) = refresh()
            override fun onStyleChanged(element: TextElement, oldStyle: Int) = refresh()
            override fun onAlignChanged(element: TextElement) = refresh()
            override fun onColorChanged(element: TextElement) = refresh()
            override fun onTypefaceChanged(element: TextElement) = refresh()
            override fun onPivotChanged(element: TextElement) = refresh()
            override fun onShadowChanged(element: TextElement) = refresh()
            override fun onDelete(element: TextElement) = removeElement(element)
            override fun getElement(uniqueId: Long): TextElement = find(uniqueId)
            override fun onRefresh(element: TextElement) = refresh()
            override fun onOrderChanged(element: TextElement, offset: Int) = changeOrder(element, offset)
        }
    //endregion

    //region 元素列表
    override fun getElements(): List<ElementView.ElementManager> = binding.elementView.elements

    /**
     * Only the selection changes here; an empty list passes null to selectElement.
     */
    override fun applyOrder(fragment: ElementListFragment, elements: List<ElementBase>) {
        // The topmost of the rows picked in the list is selected on the canvas.
        binding.elementView.selectElement(elements.lastOrNull()?.getElementData())
    }

    /**
     * Re-sorts the canvas and the pager pages by the orders the element list has already set.
     */
    override fun onOrderChanged() {
        binding.elementView.sortElements()
        adapter.sortElements()
    }
    //endregion

    //region 保存
    override fun canProcess(): Boolean = elements.isNotEmpty()

    override fun onConfirm(callback: (Int, Boolean) -> Unit) {
        // The widget area is read from the canvas here, on the main thread, before saving.
        val area = if (widgetSize.autoSize) elementsBounds() else RectF(widgetSize.size)
        // The area goes into the working entity, which processAndSaveWidget fills further and
        // saves, so both steps must act on the same object.
        entity().apply {
            offsetX = area.left
            offsetY = area.top
            // Sizes are truncated to Int and kept at least 1; for example, an area 0.4 pixels wide
            // is stored as width 1. Offsets stay as floats.
            width = area.width().toInt().coerceAtLeast(1)
            height = area.height().toInt().coerceAtLeast(1)
            autoSize = booleanToInt(widgetSize.autoSize)
            background = binding.layoutPreview.backgroundType
        }
        super.onConfirm(callback)
    }

    /**
     * The entity being written during this save. entity() creates it once and then reuses it, so
     * onConfirm and processAndSaveWidget change the same object.
     */
    private var workingEntity: ElementWidgetEntity? = null

    /**
     * An existing widget is updated in place. Otherwise a new, non-temporary entity is made for
     * widgetId, with the current time as its creation time.
     */
    private fun entity(): ElementWidgetEntity = workingEntity ?: (widgetEntity ?: ElementWidgetEntity(
        appWidgetId = widgetId,
        temp = booleanToInt(false),
        createTime = System.currentTimeMillis()
    )).also { workingEntity = it }

    /**
     * Runs after onConfirm has set the area. For each picture and background with a uri, a bitmap
     * and an image record, it stores a new bitmap file; it then fills in the variables and writes
     * the removed and current elements.
     */
    override fun processAndSaveWidget() {
        val context = hostActivity
        // New pictures are copied into the cache (by MD5) and their current bitmap stored as path.
        elements.forEach { element ->
            val (uri, bitmap, image) = when (element) {
                is PictureElement -> Triple(element.uri, element.bitmap, element.image)
                is ElementBackground -> Triple(element.uri, element.bitmap, element.image)
                else -> return@forEach
            }
            // Elements missing any of a uri, a bitmap or an image record are left as they are.
            if (uri == null || bitmap == null || image == null) return@forEach
            // A set md5 means the source is already in the cache, so a loaded picture is not
            // hashed or copied again.
            if (image.md5 == null) {
                val md5 = HashUtils.md5Stream(context.contentResolver.openInputStream(uri))
                image.md5 = md5
                image.originPath = copyUriToCache(context, md5, uri)
            }
            // The file name joins the current time and the element's uniqueId. Each save therefore
            // writes a new file, and two elements saved in the same millisecond still get
            // different names.
            image.path = saveBitmap(context, "${System.currentTimeMillis()}_${element.uniqueId}", bitmap)
            image.modifyTime = System.currentTimeMillis()
        }
        val entity = entity().apply {
            // Variables are stored comma-joined, or as null when no element uses any. The set
            // drops duplicates, so two texts showing the same symbol store it only once.
            variables = collectVariables().joinToString(",").ifEmpty { null }
            modifyTime = System.currentTimeMillis()
        }
        val repository = WidgetRepository2()
        // saveElements deletes the given elements; only stored ones need it.
        repository.saveElements(removedElements.filter { hasId(it) })
        // The tap action is saved along with the widget entity and its current elements.
        repository.saveWidgetWithElements(action, elements, entity)
    }

    /**
     * An element counts as stored when its type's id is set; any other Element2 type counts as not
     * stored.
     */
    private fun hasId(element: Element2): Boolean = when (element) {
        is TextElement -> element.id != null
        is PictureElement -> element.id != null
        is ProgressElement -> element.id != null
        is ShapeElement -> element.id != null
        is ElementBackground -> element.id != null
        else -> false
    }

    /**
     * The symbols of the variables the elements show, which ElementWidget has the daemon watch.
     */
    private fun collectVariables(): Set<String> = elements.flatMap { element ->
        when (element) {
            is TextElement -> listOf(element.text, element.rotationVariable)
            is PictureElement -> listOf(element.rotationVariable)
            is ProgressElement -> listOf(element.progress, element.max, element.min, element.rotationVariable)
            is ShapeElement -> listOf(element.rotationVariable)
            else -> emptyList()
        }
    }.flatMap { TextTemplate.findPlaceholders(hostActivity, it) }.toSet()

    /**
     * Called after the save: hides the progress, redraws the home-screen widget for widgetId and
     * reports that id to the caller as done.
     */
    override fun processWidget(callback: (Int, Boolean) -> Unit) {
        dismissProgress()
        ElementWidget.updateWidget(requireContext(), AppWidgetManager.getInstance(requireContext()), widgetId)
        callback(widgetId, true)
    }

    /**
     * Cancelling reports the same widget id.
     */
    override fun onCancel(): Int = widgetId
    //endregion

    companion object {
        /**
         * For a widget id with no stored widget; setupListeners then restores nothing.
         */
        @JvmStatic
        fun newInstance(appWidgetId: Int): ElementWidgetFragment {
            return ElementWidgetFragment().apply {
                arguments = Bundle().apply {
                    putInt(APP_WIDGET_ID, appWidgetId)
                }
            }
        }

        /**
         * The entity is set directly on the new instance rather than put into the arguments.
         * setupListeners restores the widget from that field.
         */
        @JvmStatic
        fun newInstance(widget: ElementWidgetEntity): ElementWidgetFragment {
            return ElementWidgetFragment().apply {
                widgetEntity = widget
                arguments = Bundle().apply {
                    // A missing appWidgetId is passed on as -1.
                    putInt(APP_WIDGET_ID, widget.appWidgetId ?: -1)
                }
            }
        }
    }
}

/*
 * Edits a GIF home-screen widget: the user picks a GIF, sets alpha, corner radius, play speed,
 * decode quality, play mode, an optional audio file and a click event, then saves a record and
 * refreshes the widget. The chosen URI goes to loadGifWithSpeed, which decodes a GifDrawable in
 * the background at the chosen sample size and then starts a PlayThread that draws frames into the
 * preview, using frameCache. The speed panel and PlayThread.speed are linked through the mean
 * frame duration in both directions. Saving assumes canProcess has passed first:
 * processAndSaveWidget stores frame 0 as a bitmap, then saves the image, entity and event
 * together.
 */
package me.sysavan.widgetx.widget.gif.fragments

import me.sysavan.widgetx.widget.BackgroundSetup
import app.analytics.UmengAnalytics as AnalyticsTracker
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.LruCache
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.core.view.ViewCompat
import async.SimpleAsync
import com.google.android.material.button.MaterialButtonToggleGroup
import app.entity.GifWidgetEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.io.HashUtils
import app.io.ImageLoader
import java.io.File
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentGifWidgetBinding
import me.sysavan.widgetx.ui.common.fragments.resourceselector.ResourceSelectorFragment
import me.sysavan.widgetx.widget.BaseWidgetActivity
import me.sysavan.widgetx.widget.BaseWidgetFragment
import me.sysavan.widgetx.widget.gif.GifWidget
import com.zhihu.matisse.MimeType
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifDrawableBuilder
import app.prefs.getBoolean
import app.prefs.putBoolean2 as putBoolean
import app.progresspanel.ProgressPanel
import app.widget3.WidgetRecordRepository as GifWidgetRepository
import app.util.CacheUtils
import app.util.booleanToInt
import app.util.debug
import app.util.error
import app.util.getDescriptionText
import app.util.isOne
import app.util.parseAction
import app.util.toAlphaByte
import app.util.toFileUri

class GifWidgetFragment : BaseWidgetFragment<FragmentGifWidgetBinding>(), ResourceSelectorFragment.SelectionHost {

    /**
     * Set only by the entity overload of newInstance; null means a new widget, and the code treats
     * that as create rather than edit.
     */
    private var widgetEntity: GifWidgetEntity? = null

    /**
     * Shared by frame decoding and PlayThread, keyed by frame index; loadGifWithSpeed clears it
     * before each decode so old frames never pass for frames of the new drawable.
     */
    internal val frameCache: LruCache<Int, Bitmap> = GifWidgetBitmapCache(CacheUtils.getLargeCacheSize())

    /**
     * Turns the spinner position into a stored play-type code through speedOptions, so position 0
     * (click to play) gives 2.
     */
    private val playType: Int
        get() = speedOptions[binding.spinnerPlayType.selectedItemPosition]

    /**
     * Position-to-code table for the spinner: entries match the five spinner labels in order, and
     * code 2 is the only one that allows a click event.
     */
    private val speedOptions = arrayOf(2, 1, 3, 4, 5)

    private var gifDrawable: GifDrawable? = null
    private lateinit var playThread: PlayThread
    private var event: WidgetAction? = null
    internal var audioPath: String? = null
    /**
     * Sample size for decoding, 1 to 3; loadGifWithSpeed uses it to index an array, so other
     * values would throw.
     */
    private var quality: Int = 1

    override fun getLayoutId(): Int = R.layout.fragment_gif_widget

    override fun setupViews(savedInstanceState: Bundle?) {
        ViewCompat.setTransitionName(binding.layoutPreview, widgetId.toString())
        hostActivity.supportStartPostponedEnterTransition()
        binding.btnPreloadHelp.setOnClickListener(::onPreloadHintClick)
        binding.layoutPreview.setOnClickListener(::onPickGifClick)
        binding.layoutAlpha.layoutPanel
                .addItemFromResource("property_alpha", R.string.alpha_colon, 255, 255)
                .addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(progress: Int, tag: String?, fromUser: Boolean) {
                        binding.iv.alpha = progress / 255f
                    }
                })
        binding.spinnerPlayType.adapter = ArrayAdapter(
                hostActivity,
                R.layout.spninner_item_tv,
                arrayOf(
                        getString(R.string.click_to_play),
                        getString(R.string.background_service),
                        getString(R.string.power_connected),
                        getString(R.string.power_disconnected),
                        getString(R.string.user_present_play_gif)))
        binding.spinnerPlayType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
                val playType = speedOptions[position]
                // Events are allowed only for click-to-play (code 2), and audio is disabled for
                // background service (code 1).
                binding.btnEvent.isEnabled = playType == 2
                binding.btnAudio.isEnabled = playType != 1
                binding.layoutPlaySpeed.layoutPanel.enable = true
                val gifDrawable = gifDrawable
                if (gifDrawable != null) {
                    // Only starts playback if none has started yet; a thread that already exists
                    // keeps its speed and drawable.
                    if (!::playThread.isInitialized) {
                        val speedVal = computeSpeedValue(gifDrawable)
                        playThread = PlayThread(gifDrawable, frameCache, binding.iv, speedVal)
                        playThread.start()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        binding.layoutPlaySpeed.layoutPanel
                .addItemFromResource("property_play_speed", R.string.play_speed_colon, 100, 200, 1)
                .addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(progress: Int, tag: String?, fromUser: Boolean) {
                        if (::playThread.isInitialized) {
                            // Converts the new slider value to a per-frame delay for the running
                            // ticker, so speed changes take effect without a reload.
                            playThread.speed = computeSpeedValue(playThread.gifDrawable)
                        }
                    }
                })
        binding.layoutRadius.layoutPanel
                .addItemFromResource("property_radius", R.string.radius_colon, 0, 200)
                .addChangeListener(object : ProgressPanel.ValueChangeListener {
                    override fun onValueChanged(progress: Int, tag: String?, fromUser: Boolean) {
                        binding.iv.radius = progress
                    }
                })
        binding.layoutRadius.controller?.addCommitListener(object : ProgressPanel.ValueCommitListener {
            override fun onValueCommitted(progress: Int, tag: String?, fromUser: Boolean) {
                // The tip shows only for a user's own commit, and only until it is confirmed once,
                // which stores false under this key.
                if (fromUser && getBoolean("GIF_RAD_TIP", true)) {
                    showRadiusTipDialog()
                }
            }
        })

        BackgroundSetup.bind(requireContext(), binding.background.toggleGroup, binding.layoutPreview)
        binding.qualityGroup.addOnButtonCheckedListener(::onQualityChecked)
        binding.btnAudio.setOnClickListener(::onAudioClick)
        binding.btnEvent.setOnClickListener(::onEventClick)
        // True for a new widget, or for one whose temp flag is not 1; only then does the host's
        // delete action open the resource selector.
        if (!widgetEntity?.temp.isOne || widgetEntity == null) {
            (hostActivity as BaseWidgetActivity).onDeleteListener = {
                ResourceSelectorFragment.newInstance(arrayListOf(2)).show(childFragmentManager, null)
            }
        }

    }

    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // Fills the form from the stored entity first, which also starts the first decode for an
        // edited widget.
        widgetEntity?.run(::bindWidgetEntity)
        if (widgetEntity == null) {
            AnalyticsTracker.onEvent(hostActivity, "gif_widget_new", "label_image_widget")
        } else {
            AnalyticsTracker.onEvent(hostActivity, "gif_widget_edit", "label_image_widget")
        }
    }

    private fun onQualityChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        // The toggle group also reports buttons being unchecked, and those calls are ignored so
        // one change decodes only once.
        if (isChecked) {
            when (checkedId) {
                R.id.mb_quality_high -> loadGifWithSpeed(1)
                R.id.mb_quality_mid -> loadGifWithSpeed(2)
                R.id.mb_quality_low -> loadGifWithSpeed(3)
            }
        }
    }

    override fun provideCallback(): ResourceSelectorFragment.SelectionCallback {
        return object : ResourceSelectorFragment.SelectionCallback() {
            override fun onFileSelected(file: File) {
                // Reads the stream only to check the GIF format; the decoder later opens the file
                // again through its URI.
                file.inputStream().use { stream ->
                    if (ImageLoader.isGif(stream)) {
                        binding.uri = Uri.parse(file.path.toFileUri())
                        loadGifWithSpeed(quality)
                    } else {
                        showToast(getString(R.string.format_error))
                    }
                }
            }
        }
    }

    private fun onAudioClick(view: View) {
        // The button toggles: with audio set it clears it, otherwise it starts picking audio.
        if (audioPath != null) {
            audioPath = null
            binding.btnAudio.text = getString(R.string.add_audio)
        } else {
            pickAudio()
        }
    }

    private fun pickAudio() {
        val context = requireContext()
        val intent = Intent("android.intent.action.PICK", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        checkAndRequestPermissions(
                getString(R.string.request_external_storage_for_audio),
                0,
                arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        ) {
            // The result of the picker goes to GifWidgetImportCallback, which can set audioPath on
            // this fragment.
            startForResult(intent, 20, GifWidgetImportCallback(context, this))
        }
    }

    private fun onEventClick(view: View) {
        // Events apply only to click-to-play; for other modes the dialog explains why none can be
        // added.
        if (playType == 2) {
            addEvent()
        } else {
            CommonDialogFragment().apply {
                message = this@GifWidgetFragment.getString(R.string.gif_add_event_message)
                positiveText = this@GifWidgetFragment.getString(R.string.i_know)
            }.show(requireFragmentManager(), null)
        }
    }

    private fun onPreloadHintClick(view: View) {
        CommonDialogFragment.newInstance().run {
            title = this@GifWidgetFragment.getString(R.string.preload)
            message = this@GifWidgetFragment.getString(R.string.what_is_preload_message)
            positiveText = this@GifWidgetFragment.getString(R.string.i_know)
            show(this@GifWidgetFragment.requireFragmentManager(), null)
        }
    }

    private fun onPickGifClick(view: View) {
        pickGif()
    }

    private fun showRadiusTipDialog() {
        CommonDialogFragment.newInstance().run {
            message = this@GifWidgetFragment.getString(R.string.gif_radius_tip)
            negativeText = this@GifWidgetFragment.getString(R.string.i_know)
            negativeListener = DialogInterface.OnClickListener(::onRadiusTipConfirm)
            show(this@GifWidgetFragment.requireFragmentManager(), null)
        }
    }

    private fun pickGif() {
        val mimeTypes = MimeType.of(MimeType.GIF)
        selectImage(mimeTypes) { uri ->
            hostActivity.contentResolver.openInputStream(uri)?.use { stream ->
                val isGif = kotlin.run {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(stream, null, options)
                    options.outMimeType?.contains("gif") == true
                }
                // Deal with the result
                if (!isGif) {
                    showToast(getString(R.string.format_error))
                    // Leaves the selection lambda, so a non-GIF file changes neither the URI nor
                    // the preview. If the stream cannot be opened, this check is skipped and the
                    // URI is still used.
                    return@selectImage
                }
            }
            binding.uri = uri
            loadGifWithSpeed(quality)
        }
    }

    private fun addEvent() {
        AnalyticsTracker.onEvent(requireContext(), "gif_widget_add_event", "label_gif_widget")
        showActionTypeDialog(event, arrayOf(1, 11, -2, 10007, 8, 2, 3, 5, 6)) {
            event = it
            updateEventButton(true)
            if (event != null) {
                AnalyticsTracker.onEvent(requireContext(), "image_widget_add_event_result", "label_image_widget")
            }
        }
    }

    private fun onRadiusTipConfirm(dialog: DialogInterface?, which: Int) {
        putBoolean("GIF_RAD_TIP", false)
        dialog?.dismiss()
    }

    private fun loadGifWithSpeed(quality: Int, initSpeed: Int? = null) {
        // Stored so later reloads (a new file pick) keep the same quality.
        this.quality = quality
        showProgress(getString(R.string.progressing))

        val action = kotlin.run {
            arrayOf(
                    "gif_widget_quality_high",
                    "gif_widget_quality_mid",
                    "gif_widget_quality_low"
            )[quality - 1]
        }
        AnalyticsTracker.onEvent(requireContext(), action, "label_gif_widget")

        SimpleAsync<GifDrawable>(requireActivity()) {
            // Runs on the worker before building, so a cleared cache never holds frames of the old
            // drawable once the new one exists.
            frameCache.evictAll()
            GifDrawableBuilder()
                    .from(requireContext().contentResolver, binding.uri)
                    .sampleSize(quality)
                    .build()
        }.postResultSafely {
            // Runs the fit check on the new drawable before it replaces the old one.
            preload(it)
            gifDrawable = it
            // Stops the old ticker first; otherwise two handlers would draw different drawables
            // into the same view.
            if (::playThread.isInitialized) {
                if (playThread.running) {
                    playThread.stop()
                }
            }
            // initSpeed is a stored per-frame delay when an existing widget loads; otherwise the
            // delay comes from the slider.
            val speed = initSpeed ?: computeSpeedValue(it)
            playThread = PlayThread(gifDrawable!!, frameCache, binding.iv, speed)
            playThread.start()
            val frameDuration = frameDurationOf(it)
            // Turns the delay back into a slider value: a 50 ms delay with 100 ms frames gives 200
            // − 50 = 150.
            binding.layoutPlaySpeed.controller?.previewValue(200 - (speed / frameDuration * 100).toInt())
        }.setErrorHandler {
            // A file the decoder refuses (GifIOException) gets the message of a file that is no GIF.
            error(this, it.message, it)
            dismissProgress()
            showToast(hostActivity.getString(R.string.format_error))
        }
    }

    private fun preload(gifDrawable: GifDrawable) {
        showProgress(getString(R.string.try_preload))
        // GifWidgetFitCheck runs in the background and returns whether preloading is possible; the
        // result also enables or disables the preload switch.
        SimpleAsync(hostActivity, GifWidgetFitCheck(gifDrawable, this)).postNonNullResult {
            binding.preload = it
            binding.switchPreload.isEnabled = it
            debug("cache size: ${frameCache.size() * 1024}")
            dismissProgress()
        }
    }

    private fun updateEventButton(showTip: Boolean = false) {
        // Shows the event's description, or the "add event" label when no event is set.
        binding.btnEvent.text = event?.getDescriptionText(hostActivity)
                ?: getString(R.string.add_event)
        if (event != null && showTip) {
            showTip(getString(R.string.event_is_added))
        }
    }

    private fun bindWidgetEntity(gifWidgetEntity: GifWidgetEntity) {
        val image = gifWidgetEntity.image
        binding.uri = Uri.parse(image?.originPath.toFileUri())
        // A stored play type missing from speedOptions gives −1, which falls back to position 0
        // (click to play).
        binding.spinnerPlayType.setSelection(speedOptions.indexOfFirst {
            it == gifWidgetEntity.playType
        }.takeIf {
            it > 0
        } ?: 0)

        binding.layoutAlpha.controller?.previewValue(image?.alpha ?: 255)
        binding.preload = gifWidgetEntity.preload.isOne
        binding.switchPreload.isChecked = gifWidgetEntity.preload.isOne
        // Sample sizes other than 2 and 3, including null, select high quality.
        binding.qualityGroup.check(when (gifWidgetEntity.sampleSize) {
            2 -> R.id.mb_quality_mid
            3 -> R.id.mb_quality_low
            else -> R.id.mb_quality_high
        })
        audioPath = widgetEntity?.audio
        if (audioPath != null) {
            binding.btnAudio.text = audioPath
        }
        event = widgetEntity?.action.parseAction()
        if (event != null) {
            updateEventButton()
        }

        // Only the first bind starts decoding, with the stored delay, so playback begins at the
        // saved speed.
        if (gifDrawable == null) {
            loadGifWithSpeed(quality, gifWidgetEntity.playSpeed)
        }

        // gifDrawable is set only in the asynchronous result, so this runs only when a drawable
        // already existed before this bind.
        gifDrawable?.let { gifDrawable ->
            val frameDuration = frameDurationOf(gifDrawable)
            // A missing stored speed counts as 100; with 100 ms frames that gives 200 − (100 + 1)
            // = 99.
            binding.layoutPlaySpeed.controller?.previewValue(200 - ((gifWidgetEntity.playSpeed
                    ?: 100) / frameDuration * 100 + 1).toInt())
        }
        binding.layoutRadius.controller?.previewValue(widgetEntity?.image?.radius ?: 0)

    }

    private fun clearEventAndRefresh(dialog: DialogInterface?, which: Int) {
        event = null
        updateEventButton()
    }

    /**
     * Maps the slider to a per-frame delay in ms: progress 100 gives one mean frame duration and
     * 150 gives half. Progress 200 gives 0, which PlayThread's constructor changes to 5.
     */
    private fun computeSpeedValue(gifDrawable: GifDrawable): Int {
        val frameDuration = frameDurationOf(gifDrawable)
        val progress = binding.layoutPlaySpeed.controller?.value ?: 100
        return ((200 - progress) / 100f * frameDuration).toInt()
    }

    /**
     * Mean frame duration in ms: total duration divided by frame count, e.g. 1000 ms over 10
     * frames gives 100.
     */
    private fun frameDurationOf(gifDrawable: GifDrawable) =
            gifDrawable.duration.toFloat() / gifDrawable.numberOfFrames

    override fun canProcess(): Boolean {
        // Blocks saving without any message until a GIF has been picked and decoded.
        if (binding.uri == null || gifDrawable == null) {
            return false
        }
        // An event is kept only in click-to-play mode; the dialog lets the user remove the event
        // or cancel, and saving stops either way.
        if (event != null && playType != 2) {
            CommonDialogFragment().apply {
                message = this@GifWidgetFragment.getString(R.string.gif_add_event_message)
                positiveText = this@GifWidgetFragment.getString(R.string.remove_event)
                positiveListener = DialogInterface.OnClickListener(::clearEventAndRefresh)
                negativeText = this@GifWidgetFragment.getString(R.string.cancel)
            }.show(requireFragmentManager(), null)
            return false
        }
        return true
    }

    override fun processWidget(callback: (Int, Boolean) -> Unit) {
        dismissProgress()
        // Refreshes this widget from the record that was saved, then reports success.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        GifWidget.updateWidget(requireContext(), appWidgetManager, widgetId)
        callback(widgetId, true)
    }

    override fun processAndSaveWidget() {
        // The widget's stored image is frame 0. This needs both a loaded drawable and a URI, and
        // canProcess checks both.
        val image = saveGifFile(gifDrawable!!.seekToFrameAndGet(0), binding.uri!!)
        // Editing updates the loaded entity in place; a new widget gets a freshly built one.
        val entity = widgetEntity?.apply {
            preload = binding.preload.booleanToInt()
            this.playType = this@GifWidgetFragment.playType
            playSpeed = computeSpeedValue(gifDrawable!!)
            sampleSize = quality
            audio = audioPath
            modifyTime = System.currentTimeMillis()
        } ?: createDefaultEntity()
        GifWidgetRepository().saveRecordInTransaction(image, entity, event)
    }

    private fun createDefaultEntity(): GifWidgetEntity {
        return GifWidgetEntity().apply {
            appWidgetId = widgetId
            preload = binding.preload.booleanToInt()
            this.playType = this@GifWidgetFragment.playType
            // playSpeed stays unset if no drawable has loaded.
            gifDrawable?.let { gifDrawable ->
                playSpeed = computeSpeedValue(gifDrawable)
            }

            modifyTime = System.currentTimeMillis()
            createTime = System.currentTimeMillis()
            sampleSize = quality
            audio = audioPath
            deleted = false.booleanToInt()
            temp = false.booleanToInt()
            // Runs on each new entity, so these counters track only newly created widgets.
            logStatEvents(this)
        }
    }

    private fun logStatEvents(gifWidgetEntity: GifWidgetEntity) {
        if (gifWidgetEntity.preload.isOne) {
            AnalyticsTracker.onEvent(requireContext(), "gif_widget_preload", "label_gif_widget")
        }
        // A null play type counts as service playback; only code 0 is counted as flipper.
        if (gifWidgetEntity.playType == null || gifWidgetEntity.playType != 0) {
            AnalyticsTracker.onEvent(requireContext(), "gif_widget_service", "label_gif_widget")
        } else {
            AnalyticsTracker.onEvent(requireContext(), "gif_widget_flipper", "label_gif_widget")
        }
        if ((gifWidgetEntity.playSpeed ?: 0) > 0) {
            AnalyticsTracker.onEvent(requireContext(), "gif_widget_speed", "label_gif_widget")
        }
    }

    private fun saveGifFile(bitmap: Bitmap, uri: Uri): WidgetImage {
        // The content hash decides whether the stored image record can be reused.
        val md5 = HashUtils.md5(hostActivity.contentResolver.openInputStream(uri))
        val radius = binding.layoutRadius.controller?.value ?: 0
        // The frame is written to a new file with a time-based name before the branch, so both
        // branches use the new file.
        val finalUri = CacheUtils.saveBitmap(hostActivity, System.currentTimeMillis().toString(), bitmap)

        // Reuse the existing image record when the GIF content is unchanged
        val existingImage = widgetEntity?.image
        // Different content (or no earlier image) makes a new record and copies the source GIF.
        return if (existingImage?.md5 != md5) {
            createGifEntity(finalUri, md5, uri)
        } else {
            val image = existingImage!!
            // Same content: the old frame file is deleted and the record is pointed at the new
            // one, so old snapshots do not pile up.
            image.path?.let { File(it) }?.takeIf { it.exists() }?.delete()
            image.apply {
                this.path = finalUri
                this.radius = radius
                this.alpha = binding.iv.alpha.toAlphaByte()
                modifyTime = System.currentTimeMillis()
            }
        }
    }

    private fun createGifEntity(filePath: String?, md5: String, uri: Uri): WidgetImage {
        // The source is copied into the cache under its hash, so the record keeps a copy that does
        // not depend on the picked URI.
        val originPath = CacheUtils.copyUriToCache(hostActivity, md5, uri)
        val alpha = binding.iv.alpha.toAlphaByte()
        val radius = binding.layoutRadius.controller?.value ?: 0
        return WidgetImage(path = filePath, originPath = originPath, radius = radius,
                alpha = alpha, createTime = System.currentTimeMillis(), modifyTime = System.currentTimeMillis(),
                md5 = md5, type = 3).also {
            if (it.alpha < 255) {
                AnalyticsTracker.onEvent(hostActivity, "gif_widget_alpha", "label_gif_widget")
            }
        }
    }

    override fun onCancel(): Int {
        val id = widgetId
        AnalyticsTracker.onEvent(requireContext(), "gif_widget_cancel", "label_gif_widget")
        return id
    }

    override fun onConfirm(onResult: (widgetId: Int, completed: Boolean) -> Unit) {
        super.onConfirm(onResult)
        AnalyticsTracker.onEvent(requireContext(), "gif_widget_confirm", "label_gif_widget")
    }

    override fun onDestroyView() {
        if (::playThread.isInitialized) {
            // The ticker reposts itself on each tick, so it must be removed or it keeps drawing
            // after the view is gone.
            playThread.stop()
        }
        super.onDestroyView()
    }

    companion object {

        const val TAG = "GifWidgetFragment"

        @JvmStatic
        fun newInstance(appWidgetId: Int): GifWidgetFragment {
            val fragment = GifWidgetFragment()
            val bundle = Bundle()
            bundle.putInt("appWidgetId", appWidgetId)
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(gifWidgetEntity: GifWidgetEntity): GifWidgetFragment {
            val fragment = GifWidgetFragment()
            fragment.widgetEntity = gifWidgetEntity
            val bundle = Bundle()
            // The entity itself is kept in a field and not in the bundle; a missing widget id is
            // stored as −1.
            bundle.putInt("appWidgetId", gifWidgetEntity.appWidgetId ?: -1)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Despite its name, this creates no thread: it runs a self-reposting Runnable on the Handler
     * of the thread that built it, showing one frame each speed ms.
     */
    class PlayThread(val gifDrawable: GifDrawable, val cache: LruCache<Int, Bitmap>, val iv: ImageView, var speed: Int) {

        var running: Boolean = false
        private var frameIndex: Int = 0
        private val handler: Handler = Handler()
        private val frameTicker = object : Runnable {
            override fun run() {
                // Reposts before drawing, so the loop continues even if drawing a frame throws.
                handler.postDelayed(this, speed.toLong())
                // Wraps the index so playback loops, e.g. frame 10 of 10 becomes 0.
                frameIndex %= gifDrawable.numberOfFrames
                val cached = cache.get(frameIndex)
                // Uses the cached bitmap when present and not recycled; otherwise it seeks the
                // drawable to that frame.
                val bitmap = if (cached == null || cached.isRecycled) {
                    gifDrawable.seekToFrameAndGet(frameIndex)
                } else {
                    cache.get(frameIndex) ?: gifDrawable.seekToFrameAndGet(frameIndex)
                }
                frameIndex++
                iv.setImageBitmap(bitmap)
            }
        }

        init {
            // A zero delay would post the next tick with no wait; it becomes 5 ms, but only when
            // the thread is built.
            if (speed == 0) {
                speed = 5
            }
        }

        fun start() {
            handler.post(frameTicker)
            // running only reports start and stop, so loadGifWithSpeed can tell whether a stop is
            // needed.
            running = true
        }

        fun stop() {
            handler.removeCallbacks(frameTicker)
            running = false
        }
    }
}

/*
 * Tests the GIF widget: configuring it from a generated three-frame GIF, the tap, loop, charger
 * and unlock play modes, a file that cannot be decoded, and frame preloading. HostRecorder
 * replaces Robolectric's AppWidgetManager shadow and logs the top-left pixel of every picture
 * pushed to each widget, so a test reads the frames shown as a list of colours. Players run on app
 * threads and the main looper, so waitFor and runFor advance the paused main clock and real time
 * together. Service starts are handed to DaemonService by hand in runDaemon, which is how play
 * requests reach it.
 */
package me.sysavan.widgetx.widget.gif

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Spinner
import androidx.test.core.app.ApplicationProvider
import app.util.cacheGifFrames
import app.widget3.WidgetRecordRepository
import me.sysavan.widgetx.R
import me.sysavan.widgetx.data.db.WidgetXDatabase
import me.sysavan.widgetx.net.ServerTesting.offMain
import me.sysavan.widgetx.service.foreground.DaemonService
import me.sysavan.widgetx.ui.ActionDispatchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast
import pl.droidsonroids.gif.GifDrawableBuilder
import stubs.gif.ShadowGifInfoHandle
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Collections
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode

/**
 * Opaque ARGB values, as getPixel returns the frames' colours.
 */
private const val RED = 0xffff0000.toInt()
private const val GREEN = 0xff00ff00.toInt()
private const val BLUE = 0xff0000ff.toInt()

/** Robolectric's AppWidgetManager, noting the colour of each picture pushed to a widget. */
@Implements(AppWidgetManager::class)
class HostRecorder : ShadowAppWidgetManager() {
    companion object {
        /**
         * Shared by every shadow instance and written from the threads that update widgets, hence
         * synchronized; setUp clears it before each test.
         */
        val pushed: MutableList<Pair<Int, Int>> = Collections.synchronizedList(ArrayList())
    }

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        // The superclass builds the host view first, so getViewFor reflects this update.
        super.updateAppWidget(appWidgetId, views)
        val picture = (getViewFor(appWidgetId).findViewById<ImageView>(R.id.iv)?.drawable as? BitmapDrawable)?.bitmap
        // Pushes with no picture in iv are not recorded.
        picture?.let { pushed.add(appWidgetId to it.getPixel(0, 0)) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGifInfoHandle::class, HostRecorder::class])
class GifWidgetTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val manager get() = AppWidgetManager.getInstance(context)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper; the app's own loopers run on the same paused clock. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Lets the players run on for a while (their frames are 20 ms apart), on both clocks. */
    private fun runFor(millis: Long) {
        // Runs in 10 ms rounds, so runFor(300) makes 30 rounds, about 15 frame times.
        repeat((millis / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Iterating a synchronized list needs its lock, or a push from another thread could break the
     * filter.
     */
    private fun pushedTo(id: Int) = synchronized(HostRecorder.pushed) { HostRecorder.pushed.filter { it.first == id }.map { it.second } }

    /** A GIF of red, green and blue 8x8 frames, each shown 20 ms. */
    private fun gif(name: String): File {
        val file = File(context.cacheDir, name)
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(file).use { out ->
            writer.output = out
            writer.prepareWriteSequence(null)
            // Frames are written in the order red, green, blue, as plain RGB without alpha.
            for (color in listOf(0xff0000, 0x00ff00, 0x0000ff)) {
                val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
                for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, color)
                val metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null)
                val format = metadata.nativeMetadataFormatName
                // The GraphicControlExtension's delayTime counts hundredths of a second, so the 2
                // set here gives 20 ms per frame.
                val root = metadata.getAsTree(format) as IIOMetadataNode
                (root.getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode).setAttribute("delayTime", "2")
                metadata.setFromTree(format, root)
                writer.writeToSequence(IIOImage(image, null, metadata), null)
            }
            // Writes the GIF trailer; use closes the stream afterwards.
            writer.endWriteSequence()
        }
        writer.dispose()
        return file
    }

    /**
     * Configures widget id on its configure screen: play type from the spinner, the GIF picked from
     * the gallery. Returns the screen once the GIF plays in its preview.
     */
    private fun configure(id: Int, file: File, playTypePosition: Int = 0): Activity {
        shadowOf(manager).bindAppWidgetId(id, ComponentName(context, GifWidget::class.java))
        val intent = Intent(context, GifWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(GifWidgetConfigureActivity::class.java, intent).setup().get()
        idle()
        // Set before the picture is picked. The stored play type is not the position itself:
        // position 0 stores 2, as the first test shows.
        activity.findViewById<Spinner>(R.id.spinner_play_type).setSelection(playTypePosition)
        activity.findViewById<View>(R.id.layout_preview).performClick()
        idle()
        // Item 1 is the gallery entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Returns before the GIF has loaded; callers wait as they need.
        return activity
    }

    private fun configureAndConfirm(id: Int, file: File, playTypePosition: Int = 0) {
        val activity = configure(id, file, playTypePosition)
        // The preview shows a drawable only once the GIF has been decoded.
        waitFor("the GIF in the preview") { activity.findViewById<ImageView>(R.id.iv).drawable != null }
        activity.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor("the screen to close") { activity.isFinishing }
        // This first push is the RED that every play list below starts with.
        waitFor("the widget's first picture") { pushedTo(id).isNotEmpty() }
    }

    /** The services the app has started, handed to one DaemonService as the system would. */
    private fun runDaemon(daemon: DaemonService = Robolectric.buildService(DaemonService::class.java).create().get()): DaemonService {
        // Each read removes a queued start, so a later call passes on only the starts queued since
        // the last one.
        generateSequence { shadowOf(context as Application).nextStartedService }.forEach { daemon.onStartCommand(it, 0, 1) }
        return daemon
    }

    @Before
    fun setUp() {
        WidgetXDatabase.initialize(context)
        HostRecorder.pushed.clear()
    }

    @Test
    fun configuringStoresTheGifAndDrawsItsFirstFrame() {
        val file = gif("a.gif")
        configureAndConfirm(41, file)

        val widget = offMain { WidgetRecordRepository().findRecordWithImage(41) }!!
        assertEquals(2, widget.playType) // the spinner's first entry: tap to play
        assertEquals(3, widget.image!!.type)
        assertTrue(File(widget.image!!.originPath!!).readBytes().contentEquals(file.readBytes()))
        // Exactly one push, the first frame, and no play yet.
        assertEquals(listOf(RED), pushedTo(41))
    }

    @Test
    fun tapPlaysEachFrameOnceThenShowsTheFirstAgain() {
        configureAndConfirm(42, gif("b.gif"))
        // The click fires the widget's tap intent, which Robolectric records as the next started
        // activity.
        shadowOf(manager).getViewFor(42).findViewById<ImageView>(R.id.iv).performClick()
        val tap = shadowOf(context as Application).nextStartedActivity
        val player = Robolectric.buildActivity(ActionDispatchActivity::class.java, tap).setup().get()

        waitFor("the end of the play") { player.isFinishing }
        waitFor("the first frame again") { pushedTo(42).size >= 5 }
        // Runs on, so that any extra frame would show up in the list.
        runFor(300)
        // The configure push, then each frame once, then the first frame again.
        assertEquals(listOf(RED, RED, GREEN, BLUE, RED), pushedTo(42))
    }

    @Test
    fun loopTypeKeepsPlayingUntilTheWidgetIsRemoved() {
        // Position 1 selects the loop type.
        configureAndConfirm(43, gif("c.gif"), playTypePosition = 1)
        // The daemon takes the play request that confirming queued.
        val daemon = runDaemon()
        waitFor("two rounds") { pushedTo(43).size >= 8 }
        // After the configure push come red, green and blue, then the loop starts again at red.
        assertEquals(listOf(RED, RED, GREEN, BLUE, RED, GREEN, BLUE, RED), pushedTo(43).take(8))

        // the host removes the widget: the provider withdraws its play request
        GifWidget().onDeleted(context, intArrayOf(43))
        // peek leaves the start that onDeleted queued in place for runDaemon.
        waitFor("the removal handled") { shadowOf(context as Application).peekNextStartedService() != null }
        runFor(200)
        runDaemon(daemon)
        runFor(200)
        // The count once the daemon has handled the removal; another 300 ms, about 15 frame times,
        // must add nothing.
        val played = pushedTo(43).size
        runFor(300)
        assertEquals(played, pushedTo(43).size)
    }

    @Test
    fun chargerAndUnlockPlayOnlyTheWidgetsWaitingForThem() {
        configureAndConfirm(44, gif("d.gif"), playTypePosition = 2) // on charger connected
        configureAndConfirm(45, gif("e.gif"), playTypePosition = 4) // on unlock
        runDaemon()
        idle()

        context.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Exactly 5: the configure push plus a single play of red, green, blue, then red again.
        waitFor("the charger widget played") { pushedTo(44).size == 5 }
        runFor(300)
        assertEquals(listOf(RED, RED, GREEN, BLUE, RED), pushedTo(44))
        // The unlock widget still shows only its configure push.
        assertEquals(listOf(RED), pushedTo(45))

        context.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        waitFor("the unlock widget played") { pushedTo(45).size == 5 }
        runFor(300)
        assertEquals(listOf(RED, RED, GREEN, BLUE, RED), pushedTo(45))
        // The charger widget does not play again on unlock.
        assertEquals(5, pushedTo(44).size)
    }

    @Test
    fun gifThatCannotBeDecodedGivesTheFormatError() {
        // the second frame's LZW code size set to 0, which no decoder takes
        val bytes = gif("f.gif").readBytes()
        // Offsets of image descriptors. 0x2c is the GIF image separator, and requiring a 0 block
        // terminator just before it skips most 0x2c bytes inside image data.
        val frames = (1 until bytes.size).filter { bytes[it] == 0x2c.toByte() && bytes[it - 1] == 0.toByte() }
        // The descriptor's packed byte sits 9 bytes after the separator.
        val packed = bytes[frames[1] + 9].toInt()
        // If bit 0x80 is set, a local colour table of 3 times 2^(n+1) bytes follows, where n is
        // the low 3 bits; packed 0x81, for example, gives 3 * 4 = 12 bytes.
        val colorTable = if (packed and 0x80 != 0) 3 * (2 shl (packed and 7)) else 0
        // The byte after the 10-byte descriptor and any table is the LZW minimum code size.
        bytes[frames[1] + 10 + colorTable] = 0
        val file = File(context.cacheDir, "broken.gif").apply { writeBytes(bytes) }

        val activity = configure(46, file)
        // The error arrives later, as a toast.
        waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.format_error), ShadowToast.getTextOfLatestToast())
        // The failure leaves the screen open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun preloadCachesEachFrameOnce() {
        val drawable = GifDrawableBuilder().from(gif("g.gif").path).build()
        // sizeOf is not overridden, so the limit counts entries, and 1024 leaves room for all
        // three frames.
        val cache = LruCache<Int, Bitmap>(1024)
        assertTrue(drawable.cacheGifFrames(cache))
        assertEquals(setOf(0, 1, 2), cache.snapshot().keys)
        // Keys are frame indexes, and each cached bitmap carries its frame's colour.
        assertEquals(listOf(RED, GREEN, BLUE), (0..2).map { cache[it].getPixel(0, 0) })
    }
}

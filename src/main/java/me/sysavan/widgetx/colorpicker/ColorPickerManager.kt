/*
 * Keeps the picked colour as three parts (an opaque base colour from the wheel, a darkening ratio
 * and an alpha ratio) and recombines them in getColor whenever one changes. setup must run before
 * getColor is meaningful. It splits the initial colour into these parts, draws the wheel, wires
 * the three listeners and seeds both bars. Wheel and dark-bar changes refresh both bar gradients
 * and the preview; alpha changes refresh only the preview.
 */
package me.sysavan.widgetx.colorpicker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import androidx.core.graphics.ColorUtils
import androidx.core.view.doOnLayout
import app.util.argbToHex
import me.sysavan.widgetx.databinding.LayoutColorPickerBinding

/**
 * Drives layout_color_picker: the hue/saturation wheel picks the base colour, the vertical bar
 * darkens it towards black (top 0, bottom 1), the horizontal bar sets its alpha (left transparent,
 * right opaque). A tap on a history colour is handed to onPick at once.
 */
class ColorPickerManager(
    private val binding: LayoutColorPickerBinding,
    private val onPick: (Int) -> Unit
) {
    /**
     * Set opaque by setup; alpha is tracked separately in alphaRatio.
     */
    private var baseColor = Color.WHITE
    /**
     * 0 keeps baseColor unchanged and 1 turns it fully black.
     */
    private var darkRatio = 0f
    private var alphaRatio = 1f

    fun setup(initColor: Int, histories: ArrayList<Int>) {
        // An initial 0x80FF0000 becomes base 0xFFFF0000 with alphaRatio 128 / 255, about 0.502.
        baseColor = ColorUtils.setAlphaComponent(initColor, 255)
        alphaRatio = Color.alpha(initColor) / 255f
        // The incoming colour is treated as undarkened, so the dark bar starts at its top.
        darkRatio = 0f
        binding.colorPickerView.setImageBitmap(createWheel(WHEEL_SIZE))
        binding.colorPickerView.pickColor = baseColor
        binding.colorPickerView.listener = object : ColorPickerView.OnColorPickListener {
            override fun onColorPicked(color: Int) {
                // A new wheel colour keeps the current darkness and alpha.
                baseColor = color
                updateBars()
            }
        }
        binding.seekBarDark.listener = object : VerticalColorSeekBar.OnRatioChangeListener {
            override fun onRatioChanged(ratio: Float) {
                darkRatio = ratio.coerceIn(0f, 1f)
                updateBars()
            }
        }
        binding.seekBarAlpha.listener = object : HorizontalColorSeekBar.OnRatioChangeListener {
            override fun onRatioChanged(ratio: Float) {
                alphaRatio = ratio.coerceIn(0f, 1f)
                // Neither bar gradient depends on alpha, so only the preview needs refreshing.
                updatePreview()
            }
        }
        binding.colorHistory.historyColors = histories
        // History taps bypass getColor and leave this picker's state untouched.
        binding.colorHistory.onColorPick = onPick
        binding.seekBarDark.apply {
            topDarkRatio = 0f
            bottomDarkRatio = 1f
            ratio = darkRatio
        }
        binding.seekBarAlpha.apply {
            leftAlpha = 0f
            rightAlpha = 1f
            ratio = alphaRatio
        }
        // The bars build their gradients from their size, so they are set up once laid out.
        binding.root.doOnLayout { updateBars() }
        // Shows the initial colour straight away, before layout has happened.
        updatePreview()
    }

    /**
     * Red with darkRatio 0.5 and alphaRatio 0.5 gives 0x7F7F0000: the red channel 255 * 0.5
     * truncates to 127, then the alpha 0.5 * 255 also truncates to 127.
     */
    fun getColor(): Int = ColorUtils.setAlphaComponent(
        ColorUtils.blendARGB(baseColor, Color.BLACK, darkRatio), (alphaRatio * 255).toInt()
    )

    private fun updateBars() {
        binding.seekBarDark.updateColor(baseColor)
        // The alpha bar shows the darkened colour, so its opaque end matches getColor at full
        // alpha.
        binding.seekBarAlpha.updateColor(ColorUtils.blendARGB(baseColor, Color.BLACK, darkRatio))
        updatePreview()
    }

    private fun updatePreview() {
        val color = getColor()
        binding.viewColor.setBackgroundColor(color)
        binding.tvColor.text = color.argbToHex("#")
    }

    companion object {
        private const val WHEEL_SIZE = 480

        /**
         * Hue runs around the circle and saturation from white in the centre to full at the rim.
         */
        fun createWheel(size: Int): Bitmap {
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val center = size / 2f
            // Red at both ends closes the sweep without a seam; SweepGradient starts at 3 o'clock
            // and runs clockwise.
            val hues = intArrayOf(
                Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED
            )
            val sweep = SweepGradient(center, center, hues, null)
            // White at the centre, fading to transparent at a radius of center.
            val radial = RadialGradient(center, center, center, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // SRC_OVER draws the radial white over the hues, so saturation grows towards the
                // rim.
                shader = ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER)
            }
            // A radius of center touches all four edges, so the bitmap corners stay transparent.
            Canvas(bitmap).drawCircle(center, center, center, paint)
            return bitmap
        }
    }
}

/*
 * Supplies empty bodies for all three seek bar callbacks, so an open subclass overrides only those
 * it needs.
 */
package app.seekbar

import android.widget.SeekBar

open class SeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}

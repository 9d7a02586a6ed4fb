/*
 * Seek bar that lets AppCompatSeekBar restore the rest of its saved state but puts back the
 * progress values it held before restoring, so progress set before restoration survives.
 */
package me.sysavan.widgetx.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar

class UnRestoreSeekBar : AppCompatSeekBar {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    /**
     * Saving delegates to AppCompatSeekBar, while restoring keeps the current progress so the saved
     * progress is not applied.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRestoreInstanceState(state: Parcelable?) {
        val currentProgress = progress
        val currentSecondaryProgress = secondaryProgress
        // The values are captured before super and reapplied after it, because the super call
        // would overwrite them with the saved progress.
        super.onRestoreInstanceState(state)
        progress = currentProgress
        secondaryProgress = currentSecondaryProgress
    }

    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }
}

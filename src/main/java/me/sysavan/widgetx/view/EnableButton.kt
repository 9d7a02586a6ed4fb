/*
 * A button that fades to 20% opacity while disabled and returns to full opacity when enabled.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class EnableButton : AppCompatButton {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setEnabled(enabled: Boolean) {
        // The base class records the state first, and alpha then follows it, so each call replaces
        // any alpha set elsewhere.
        super.setEnabled(enabled)
        if (enabled) {
            setAlpha(1f)
        } else {
            setAlpha(0.2f)
        }
    }
}

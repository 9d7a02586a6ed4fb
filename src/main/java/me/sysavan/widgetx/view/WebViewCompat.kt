/*
 * A WebView whose constructors all pass their context through createCompatContext first.
 */
package me.sysavan.widgetx.view

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class WebViewCompat : WebView {
    companion object {
        fun createCompatContext(context: Context): Context {
            // Below API 23 the view gets a context built from an empty Configuration. From API 23
            // on, the given context is used as it is.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                context.createConfigurationContext(Configuration())
            } else {
                context
            }
        }
    }

    constructor(context: Context) : super(createCompatContext(context))


    constructor(context: Context, attrs: AttributeSet?) : super(createCompatContext(context), attrs)

    /**
     * The trailing false is the privateBrowsing argument of WebView's four-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        createCompatContext(context),
        attrs,
        defStyleAttr,
        false
    )
}

/*
 * Declares a single supplier of a View that may be null.
 */
package app.cache

import android.view.View

interface ViewProvider {
    fun getView(): View?
}

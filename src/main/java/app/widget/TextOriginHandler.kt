/*
 * Refreshes every stored text origin in the background, then calls success whether the batch
 * completes or SimpleAsync reports an error.
 */
package app.widget

import android.content.Context
import android.os.BaseBundle
import app.util.TextOriginLoader
import app.util.debug
import app.util.error
import app.widget3.TextOriginDao
import async.SimpleAsync

class TextOriginHandler(private val context: Context) : WidgetHandler {
    override fun onCreate() {
        // ignore
    }

    override fun onAttach(context: Context) {
        // ignore
    }

    override fun handleAction(data: BaseBundle, success: () -> Unit) {

        SimpleAsync<Unit>(context) {
            debug(this, "TextOriginLoaderHandler.handle")

            val dao = TextOriginDao()

            dao.getAllTextOrigins().forEach {
                // Each origin is wrapped in its own try, so one failure is logged and the loop
                // continues with the rest.
                try {
                    TextOriginLoader.fetchTextOrigin(dao, it)
                } catch (e: Exception) {
                    error(this, e.message, e)
                }
            }

        }.postResultSafely {
            success.invoke()
        }.setErrorHandler {
            success.invoke()
        }
    }
}

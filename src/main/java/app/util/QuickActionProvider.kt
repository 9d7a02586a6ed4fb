package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.fragment.app.Fragment
import app.entity.WidgetAction
import app.model.QuicklyItem
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class QuickActionProvider(context: Context) {

    /**
     * The provider keeps only the application context, so it does not hold on to an Activity.
     * Because of that, any activity it starts needs FLAG_ACTIVITY_NEW_TASK.
     */
    val appContext: Context = context.applicationContext

    /** 复制 quickly 酷安页面链接到剪贴板 */
    fun copyLinkToClipboard() {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                "widgetx",
                "https://www.coolapk.com/apk/com.example.quickly"
            )
        )
    }

    /** 根据 WidgetAction 构建 quickly 协议 Uri */
    fun buildSchemeUri(action: WidgetAction): Uri? {
        return try {
            // action.data is URL-encoded into the single "scheme" parameter, so & or = inside it
            // cannot split the query. For example, "a b" becomes "a+b".
            Uri.parse("quickly://do?scheme=${URLEncoder.encode(action.data, "utf-8")}")
        } catch (_: UnsupportedEncodingException) {
            null
        }
    }

    /**
     * 构建 ContentProvider 查询 Uri：
     * content://com.example.quickly.pub.provider/quickly/schemes?do=queryAll
     */
    fun buildQueryUri(): Uri {
        return Uri.Builder()
            .scheme("content")
            .authority("com.example.quickly.pub.provider")
            .appendPath("quickly")
            .appendPath("schemes")
            .appendQueryParameter("do", "queryAll")
            .build()
    }

    /** 判断 quickly 应用是否已安装 */
    fun isAppInstalled(): Boolean {
        val intent = Intent().apply {
            data = Uri.parse("quickly://alive")
        }
        val list = appContext.packageManager.queryIntentActivities(
            intent, PackageManager.GET_META_DATA
        )
        return list.isNotEmpty()
    }

    fun queryAllSchemes(): List<QuicklyItem>? {
        val uri = buildQueryUri()
        // These column names must match the ones the provider exposes, because each row is read by
        // name below.
        val projection = arrayOf(COLUMN_NAME, COLUMN_SCHEME, COLUMN_ICON, COLUMN_ID)
        // A null cursor makes the method return null. That is different from an empty list, which
        // means the provider answered with no rows.
        val cursor = appContext.contentResolver.query(uri, projection, null, null, null)
            ?: return null
        val items = mutableListOf<QuicklyItem>()
        // use closes the cursor even if reading a row throws.
        cursor.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndex(COLUMN_ID))
                val name = c.getString(c.getColumnIndex(COLUMN_NAME))
                val scheme = c.getString(c.getColumnIndex(COLUMN_SCHEME))
                val iconBytes = c.getBlob(c.getColumnIndex(COLUMN_ICON))
                items.add(QuicklyItem(id, name, scheme, iconBytes))
            }
        }
        return items
    }

    /** 在浏览器中打开 quickly 酷安页面 */
    fun openAppPage() {
        val it = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.coolapk.com/apk/com.example.quickly")
        ).apply {
            // This flag is needed because appContext is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(it)
    }

    /** 通过 startActivityForResult 启动 quickly alive 检查 */
    fun startAliveCheckForResult(fragment: Fragment) {
        val intent = Intent().apply {
            data = Uri.parse("quickly://alive")
        }
        // The result comes back to the fragment's onActivityResult with request code 0x13, and the
        // fragment has to match that code.
        fragment.startActivityForResult(intent, 0x13)
    }

    companion object {
        /**
         * Column keys shared by the projection and the per-row reads in queryAllSchemes.
         */
        const val COLUMN_NAME = "name"
        const val COLUMN_SCHEME = "scheme"
        const val COLUMN_ICON = "icon"
        const val COLUMN_ID = "_id"
    }
}

package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.net.toUri
import app.entity.WidgetAction
import com.google.gson.Gson
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.ActionDispatchActivity
import me.sysavan.widgetx.ui.common.CommonActivity
import me.sysavan.widgetx.ui.common.photoview.OriginImageViewActivity
import me.sysavan.widgetx.ui.popups.SimplePopupActivity

/**
 * True for a normal app launch or one of the audio controls; a null action passes both checks, so
 * null is always special.
 */
fun WidgetAction?.isSpecialAction(): Boolean {
    return isNormalLaunch() || isOverlayAction()
}

@JvmName("isSpecialActionOf")
fun isSpecialAction(action: WidgetAction?): Boolean = action.isSpecialAction()

// Types 21, 22 and 23 are the audio controls
fun WidgetAction?.isOverlayAction(): Boolean {
    // A null action is treated as an overlay action, as the other type checks here also accept
    // null.
    return this == null || type == 21 || type == 22 || type == 23
}

fun WidgetAction?.isViewOriginAction(): Boolean {
    // Type 0 opens the widget's own image in the viewer; null also matches.
    return this == null || type == 0
}

fun WidgetAction?.isViewImageAction(): Boolean {
    // Type 8 opens a different image in the same viewer; null also matches.
    return this == null || type == 8
}

@JvmName("isViewImageActionOf")
fun isViewImageAction(action: WidgetAction?): Boolean = action.isViewImageAction()

fun WidgetAction?.isShowNextAction(): Boolean {
    // Type 7 shows the next item; null also matches.
    return this == null || type == 7
}

fun getActionDescription(context: Context, action: WidgetAction): String {
    // Most templates embed data (a URL, number or account), while types 1 and 10007 embed
    // description instead. Example: type 6 with data "12345" fills call_xx with "12345". Unknown
    // types fall back to description, or an empty string when it is null.
    return when (action.type) {
        2 -> context.getString(R.string.open_url_xx, action.data)
        1 -> context.getString(R.string.launch_xx, action.description)
        3 -> context.getString(R.string.launch_qq_xx, action.data)
        4 -> context.getString(R.string.launch_wechat_xx, action.data)
        5 -> context.getString(R.string.send_sms_to_xx, action.data)
        6 -> context.getString(R.string.call_xx, action.data)
        23 -> context.getString(R.string.next_song)
        22 -> context.getString(R.string.previous_song)
        21 -> context.getString(R.string.play_and_pause)
        11 -> context.getString(R.string.popups)
        9 -> context.getString(R.string.refresh_text)
        10007 -> context.getString(R.string.quickly_launch_or_exec, action.description)
        7 -> context.getString(R.string.show_next)
        8 -> context.getString(R.string.view_other_image)
        0 -> context.getString(R.string.view_origin)
        else -> action.description ?: ""
    }
}

fun WidgetAction.getDescriptionText(context: Context): String {
    return getActionDescription(context, this)
}

@JvmName("getDescriptionTextOf")
fun getDescriptionText(action: WidgetAction, context: Context): String = getActionDescription(context, action)

/**
 * Type 1 treats data as a package name and asks the package manager for its icon; null data
 * returns the generic open-in-new icon early, and a lookup that throws is caught and turned into
 * that same icon. The audio types wrap a predefined cached image under a fixed key, and any
 * failure there also falls back.
 */
fun WidgetAction.getActionIcon(context: Context): Drawable {
    return try {
        when (type) {
            2 -> context.resources.getDrawable(R.drawable.ic_open_in_browser_white_24dp)
            1 -> context.packageManager.getApplicationIcon(data ?: return context.resources.getDrawable(R.drawable.ic_open_in_new_white_24dp))
            3 -> context.resources.getDrawable(R.drawable.ic_open_in_new_white_24dp)
            4 -> context.resources.getDrawable(R.drawable.ic_open_in_new_white_24dp)
            5 -> context.resources.getDrawable(R.drawable.ic_sms_white_24dp)
            6 -> context.resources.getDrawable(R.drawable.ic_call_white_24dp)
            23 -> {
                val bytes = PredefinedImageCache.loadAlbumOrImage(context, "next_song")
                BitmapDrawable(bytes)
            }
            22 -> {
                val bytes = PredefinedImageCache.loadAlbumOrImage(context, "previous_song")
                BitmapDrawable(bytes)
            }
            21 -> {
                val bytes = PredefinedImageCache.loadAlbumOrImage(context, "play_or_pause")
                BitmapDrawable(bytes)
            }
            else -> context.resources.getDrawable(R.drawable.ic_open_in_new_white_24dp)
        }
    } catch (e: Exception) {
        context.resources.getDrawable(R.drawable.ic_open_in_new_white_24dp)
    }
}

fun WidgetAction.getActionColor(context: Context): Int {
    // Only types 1 to 6 have their own colour resource; every other type uses the accent colour.
    return when (type) {
        2 -> context.resources.getColor(R.color.advance_open_url)
        1 -> context.resources.getColor(R.color.normal_launch)
        3 -> context.resources.getColor(R.color.advance_qq)
        4 -> context.resources.getColor(R.color.advance_wechat)
        5 -> context.resources.getColor(R.color.advance_sms)
        6 -> context.resources.getColor(R.color.advance_tel)
        else -> context.resources.getColor(R.color.colorAccent)
    }
}

fun WidgetAction?.isNormalLaunch(): Boolean {
    // Type 1 launches an installed app by package name; null also matches.
    return this == null || type == 1
}

@JvmName("isNormalLaunchOf")
fun isNormalLaunch(action: WidgetAction?): Boolean = action.isNormalLaunch()

/**
 * Null input gives null without logging, while JSON that Gson cannot parse is logged and also
 * gives null.
 */
fun String?.parseAction(): WidgetAction? {
    if (this == null) return null
    return try {
        Gson().fromJson(this, WidgetAction::class.java)
    } catch (e: Exception) {
        Logger.error(WidgetAction::class.java, e.message, e)
        null
    }
}

@JvmName("parseActionOf")
fun parseAction(json: String?): WidgetAction? = json.parseAction()

fun WidgetAction?.serializeAction(): String? {
    // A null action gives null rather than the JSON text "null".
    return if (this == null) null else Gson().toJson(this)
}

@JvmName("serializeActionOf")
fun serializeAction(action: WidgetAction?): String? = action.serializeAction()

fun WidgetAction?.createActionIntent(context: Context): Intent {
    val intent = Intent(context, ActionDispatchActivity::class.java)
    intent.putExtra("action", this)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The URI embeds the time, type and data so intents differ under Intent.filterEquals, which
    // ignores extras; without it PendingIntents sharing a request code would match and
    // FLAG_UPDATE_CURRENT would overwrite one action with another. A null action puts "null" in
    // both parts.
    intent.data = "random://${System.currentTimeMillis()}/${this?.type}/${this?.data}".toUri()
    return intent
}

fun WidgetAction?.createPendingIntent(context: Context): PendingIntent? {
    val pendingIntent = createActionIntent(context)
    // Every action uses request code 0, so only the unique data URI from createActionIntent keeps
    // their PendingIntents apart.
    return PendingIntentHelper.getActivityCompat(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT)
}

@JvmName("createPendingIntentOf")
fun createPendingIntent(action: WidgetAction?, context: Context): PendingIntent? = action.createPendingIntent(context)

/**
 * Returns null for a null action, null data, an unknown type such as 9 or the audio types, or a
 * type 1 package whose lookup throws or has no launch intent.
 */
fun WidgetAction?.createLaunchIntent(context: Context): Intent? {
    val data = this?.data ?: return null
    val intent: Intent? = when (this.type) {
        // launch app
        1 -> try {
            context.packageManager.getLaunchIntentForPackage(data)
        } catch (e: Exception) {
            return null
        }

        // call
        6 -> Intent(Intent.ACTION_CALL, "tel:$data".toUri())
        // send sms
        5 -> Intent(Intent.ACTION_SENDTO, "smsto:$data".toUri())
        // QQ chat
        3 -> {
            val uri = "mqqwpa://im/chat?chat_type=wpa&uin=$data".toUri()
            Intent(Intent.ACTION_VIEW, uri)
        }

        // open url, defaulting to http when no scheme is given
        2 -> {
            val uri = data.toUri()
            val url = if (uri.scheme == null || uri.scheme?.isBlank() == true) {
                "http://$data".toUri()
            } else {
                uri
            }
            Intent(Intent.ACTION_VIEW, url)
        }

        // view origin
        0 -> Intent(context, OriginImageViewActivity::class.java)
            .apply { this.data = toFileUri(data).toUri() }

        // view other image
        8 -> Intent(context, OriginImageViewActivity::class.java)
            .apply { this.data = toFileUri(data).toUri() }

        // show next
        7 -> Intent(context, OriginImageViewActivity::class.java)
            .apply { this.data = "random://${System.currentTimeMillis()}".toUri() }

        // popups
        11 -> Intent(context, SimplePopupActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            setData("popup://${data}".toUri())
            // Example: data "42" gives popup_id 42, while non-numeric data gives -1 even though
            // the popup URI still carries the raw text.
            putExtra("popup_id", data.toLongOrNull() ?: -1L)
        }

        // quick app
        10007 -> {
            val quickActionProvider = QuickActionProvider(context)
            // When the handler app is missing, the intent opens CommonActivity with a "tag_name"
            // extra instead of the scheme URI.
            if (quickActionProvider.isAppInstalled()) {
                val schemeUri = quickActionProvider.buildSchemeUri(this)
                Intent(Intent.ACTION_VIEW, schemeUri)
            } else {
                Intent(context, CommonActivity::class.java).apply {
                    putExtra("tag_name", "QuicklyNotInstalledFragment")
                }
            }
        }

        else -> null
    }
    // Every intent produced here gets NEW_TASK so it can be started from a non-activity context; a
    // null result stays null.
    return intent?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
}

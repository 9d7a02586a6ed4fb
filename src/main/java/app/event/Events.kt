/*
 * Defines the event classes posted through EventBusHelper. Most carry no data, so only their type
 * matters to subscribers, while a few carry flags that subscribers query.
 */
package app.event

/** Posted after a successful login. */
class AccountEvent

/** Posted when a newer app version was found and stored under "app_update_info". */
class AppUpgradeEvent

/** Posted after a WeChat payment reported success. */
class PaymentSuccessEvent

/** Posted after a popup was saved. */
class PopupUpdatedEvent

/** Posted after the text sources were synced. */
class TextOriginSyncedEvent

/** Posted after a widget package was deleted. */
class WpgDeletedEvent

/** Posted after a widget package was imported; the package list reloads when asked to. */
class ImportSuccessEvent(val isReloadRequired: Boolean = true)

/** Asks the image list to reload. */
class ReloadEvent(private val reload: Boolean = true) {
    fun needsReload(): Boolean = reload
}

/** Asks the typeface list to reload. */
class TypefaceEvent

/**
 * Posted by DownloadService: once with only the file name when a download starts, and again with
 * downloading = false when it has ended (success says how).
 */
class DownloadEvent(
    val filename: String,
    private val downloading: Boolean = true,
    private val success: Boolean = true,
) {
    /**
     * While downloading is true, both isSuccess and isFailed are false whatever success holds. For
     * example, the start event DownloadEvent("a.ttf") reports neither.
     */
    val isSuccess: Boolean
        get() = !downloading && success

    val isFailed: Boolean
        get() = !downloading && !success

    /**
     * This is true for the start event, since downloading defaults to true.
     */
    fun isDownloading(): Boolean = downloading

    @JvmName("success")
    fun isSuccess(): Boolean = isSuccess
}

/*
 * Fixes the order create, then onConfirm, then process. A fragment that overrides onConfirm
 * therefore runs its checks before saving, and it stops the save by not calling super.
 */
package app.creator

/**
 * What a widget configure screen's fragment offers its BaseWidgetActivity: the activity's confirm
 * calls create, its cancel calls onCancel.
 */
interface WidgetCreator {

    /**
     * Saves the widget and reports (appWidgetId, success).
     */
    fun process(callback: (Int, Boolean) -> Unit)

    /**
     * Confirm handling before saving; fragments override it to check input or log, then call super.
     */
    fun onConfirm(callback: (Int, Boolean) -> Unit) {
        process(callback)
    }

    fun create(callback: (Int, Boolean) -> Unit) {
        onConfirm(callback)
    }

    /**
     * Returns the id of the widget being configured.
     */
    fun onCancel(): Int
}

/*
 * A single process-wide mutable flag that any caller can read or set.
 */
package app.model

object RefreshState {
    var refresh: Boolean = false
}

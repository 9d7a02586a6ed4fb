/*
 * Keeps a fixed set of action type codes and exposes it read-only through getTypes, typed as a
 * Collection for membership checks.
 */
package app.widget.config

/**
 * Action types that are not kept in the Action table when picked: launching an app, a quick app
 * and the preset media controls (MediaControlItems). Other new actions (links, QQ, WeChat, SMS,
 * calls) are saved so the action selector lists them again.
 */
object ActionConfig {
    private val types = setOf(1, 10007, 21, 22, 23)

    fun getTypes(): Collection<Int> = types
}

/*
 * Holds a user's profile fields; all have defaults, false for the two flags and null for the rest,
 * so no arguments are needed.
 */
package app.model

class UserProfile(
    val externalId: String? = null,
    val nickname: String? = null,
    val motto: String? = null,
    val avatar: String? = null,
    val cookapkUrl: String? = null,
    val weiboUrl: String? = null,
    val otherUrl: String? = null,
    val destroy: Boolean = false,
    val ban: Boolean = false,
    val blockTime: Long? = null,
    val modifyTime: Long? = null,
    val createTime: Long? = null
)

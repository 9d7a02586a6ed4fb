/*
 * Stores one cached content and author pair, linked to a TextOrigin through originId, with the
 * used and deleted flags kept as ints.
 */
package app.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.util.booleanToInt

@Entity
data class TextOriginCache(
    @PrimaryKey
    var id: Long? = null,

    var content: String = "",

    var author: String? = null,

    var used: Int = false.booleanToInt(),

    var originId: Long,

    var createTime: Long? = null,

    var modifyTime: Long? = null,

    var deleted: Int? = false.booleanToInt()
)

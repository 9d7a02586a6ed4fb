/*
 * Room row linking an action string to an app widget id and part.
 */
package app.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class WidgetActionMap(
    @PrimaryKey
    var id: Long? = null,
    val action: String? = null,
    val appWidgetId: Int? = null,
    val partIndex: Int = 0
)

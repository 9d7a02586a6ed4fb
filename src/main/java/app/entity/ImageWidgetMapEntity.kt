package app.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Links an image to a carousel widget; imagePositionIndex (column `order`) is the image's place in
 * the widget.
 */
@Entity(tableName = "ImageWidgetMap")
data class ImageWidgetMapEntity(
    @PrimaryKey
    var id: Long? = null,
    var imageId: Long,
    var widgetId: Long,
    @ColumnInfo(name = "order")
    var imagePositionIndex: Int = 0
)

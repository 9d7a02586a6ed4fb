/*
 * Declares Room queries for WidgetImage rows in the Image table, found by id, id list, origin path
 * or md5. Because several rows can share a path or an md5, those lookups return lists. Also
 * inserts, updates and deletes, singly or in batches.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.WidgetImage

@Dao
interface ImageDao {
    @Query("select * from Image")
    fun getAllImages(): List<WidgetImage>

    @Query("select * from Image where id = :id")
    fun getImageById(id: Long): WidgetImage?

    @Insert
    fun insertImages(images: List<WidgetImage>): List<Long>

    @Delete
    fun deleteImages(images: Collection<WidgetImage>)

    @Query("select * from Image where id in (:imageIds)")
    fun getImagesByIds(imageIds: List<Long>): List<WidgetImage>

    @Query("select * from Image where originPath = :originPath ")
    fun getImagesByOriginPath(originPath: String): List<WidgetImage>

    @Insert
    fun insertImage(image: WidgetImage): Long

    @Update
    fun updateImage(image: WidgetImage)

    @Delete
    fun deleteImage(image: WidgetImage)

    @Query("select * from Image where md5 = :md5")
    fun getImagesByMd5(md5: String): List<WidgetImage>
}

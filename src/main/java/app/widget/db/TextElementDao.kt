/*
 * Declares Room queries for TextElement rows grouped by widgetId: reads per widget or widget list,
 * single and batch update and delete, insert, and a bulk typeface rename.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.TextElement

@Dao
interface TextElementDao {
    @Update
    fun updateTextElements(textElements: List<TextElement>)

    @Delete
    fun deleteTextElement(textElement: TextElement)

    @Delete
    fun deleteTextElementList(textElements: List<TextElement>)

    @Query("select * from TextElement where widgetId = :widgetId")
    fun getTextElementsByWidgetId(widgetId: Long): List<TextElement>

    @Update
    fun updateTextElement(textElement: TextElement)

    @Insert
    fun insertTextElement(entity: TextElement): Long

    @Query("update TextElement set typeface = :newName where typeface = :originName")
    fun updateTypeface(newName: String, originName: String)

    @Query("select * from TextElement where widgetId in (:widgetIds)")
    fun getTextElementsByWidgetIds(widgetIds: List<Long>): List<TextElement>
}

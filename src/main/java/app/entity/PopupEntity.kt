/*
 * Room entity holding a popup's grid cell, layout, offsets, text style and background mode, plus
 * helpers that read those values; actions keeps a JSON list of strings that packages parses with a
 * caller-supplied Gson.
 */
package app.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import app.media.FieldMarker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@Entity
data class PopupEntity(
    @PrimaryKey @FieldMarker var id: Long? = null,
    var actions: String? = null,
    var column: Int,
    var row: Int,
    var type: Int = 0,
    var orientation: Int = 0,
    var gravity: Int,
    var offsetX: Int,
    var offsetY: Int,
    var textColor: Int = 0xFFFFFFFF.toInt(),
    var textSize: Int = 12,
    var background: String = "",
    var radius: Int
) {
    // Parses the JSON list stored in actions; any failure yields an empty list
    fun packages(gson: Gson) = try {
        gson.fromJson<Any>(actions, ActionListType().type) as ArrayList<String>
    } catch (e: Exception) {
        arrayListOf<String>()
    }

    /**
     * Both the keyword "empty" and an empty string mean no background, so either stored form hides
     * it.
     */
    fun isBackgroundEmpty() = background == "empty" || background.isEmpty()

    fun isBackgroundBlur() = background == "blur"

    fun isBackgroundBorder() = background == "border"

    fun isWhiteTextColor() = textColor == 0xFFFFFFFF.toInt()

    /**
     * Only orientation 0 counts as horizontal; every other value is treated as not.
     */
    fun isHorizontal() = orientation == 0

    class ActionListType : TypeToken<ArrayList<String>>()
}

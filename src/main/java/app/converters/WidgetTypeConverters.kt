/*
 * Room converters that store an ArrayList<String> as JSON text and rebuild it with Gson; the
 * TypeToken supplies the generic list type Gson needs to read it back.
 */
package app.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores string lists as JSON text; null stays null.
 */
class WidgetTypeConverters {
    @TypeConverter
    fun fromStringList(list: ArrayList<String>?): String? = list?.let { Gson().toJson(it) }

    @TypeConverter
    fun toStringList(value: String?): ArrayList<String>? =
        value?.let { Gson().fromJson(it, object : TypeToken<ArrayList<String>>() {}.type) }
}

/*
 * Provides typed read and write helpers over one SharedPreferences file, called as extensions on a
 * key string. The scalar getters check Preferences.cache first and read the file only on a miss.
 * Whatever they read is stored in the cache, including the caller's default, so later reads of
 * that key come from memory. The scalar putters update the cache and then write the file with
 * apply. The list helpers serialize to JSON with Gson and never touch the cache. Preferences.init
 * must have run before any call.
 */
package app.prefs

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 *  @return String
 */
fun String.getString(def: String? = null): String? {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        // On a miss, the stored value or def is cached; only when both are null does the elvis
        // return def without caching anything. Example: with nothing stored, "k".getString("a")
        // caches "a", so a later "k".getString("b") still returns "a".
        cache.put(this, sharedPrefs.getString(this, def) ?: return def)
    }

    // toString turns a value cached by another putter into text, so an Int 5 written by putInt2
    // reads back as "5".
    return cache[this].toString()
}
/**
 * The extension above compiles to a static getString(String, String), which is the same JVM
 * signature as this function, so each plain-call twin needs its own JvmName.
 */
@JvmName("getStringOf") fun getString(key: String, def: String?) = key.getString(def)

/**
 *  @return Boolean
 */
fun String.getBoolean(def: Boolean): Boolean {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        cache.put(this, sharedPrefs.getBoolean(this, def))
    }

    val value = cache[this]

    // Any non-Boolean value cached under the key reads as false, whatever def is.
    return value == true
}
@JvmName("getBooleanOf") fun getBoolean(key: String, def: Boolean) = key.getBoolean(def)

/**
 *  @return Float
 */
fun String.getFloat(def: Float): Float {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        cache.put(this, sharedPrefs.getFloat(this, def))
    }

    val value = cache[this].toString()
    // Going through text lets a cached Int 3 read back as 3.0f, while a cached non-numeric string
    // falls back to def.
    return value.toFloatOrNull() ?: def
}

/**
 *  @return Int
 */
fun String.getInt(def: Int): Int {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        cache.put(this, sharedPrefs.getInt(this, def))
    }

    // A cached Long 5 reads back as 5, but a cached Float 2.5 becomes "2.5", which toIntOrNull
    // rejects, so def is returned.
    return cache[this].toString().toIntOrNull() ?: def
}
@JvmName("getIntOf") fun getInt(key: String, def: Int) = key.getInt(def)

fun String.getIntList(): List<Int> {
    val sharedPrefs = Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)

    // A missing key gives an empty list, and a new Gson instance is built on every call.
    val jsonStrs = sharedPrefs.getString(this, null) ?: return emptyList()

    return GsonBuilder().create()
        .fromJson<List<Int>>(jsonStrs, object : TypeToken<ArrayList<Int>>() {}.type)
}

/**
 * @return Long
 */
fun String.getLong(def: Long): Long {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        cache.put(this, sharedPrefs.getLong(this, def))
    }

    return cache[this].toString().toLongOrNull() ?: def
}
@JvmName("getLongOf") fun getLong(key: String, def: Long) = key.getLong(def)

fun String.getStringList(): List<String> {
    val sharedPrefs = Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)

    val jsonStrs = sharedPrefs.getString(this, null) ?: return listOf()

    return GsonBuilder().create()
        .fromJson<ArrayList<String>>(jsonStrs, object : TypeToken<ArrayList<String>>() {}.type)
}
@JvmName("getStringListOf") fun getStringList(key: String) = key.getStringList()

fun String.remove2() {
    // The cache entry is dropped first so that the next getter rereads the file; apply updates the
    // in-memory preferences at once and writes to disk asynchronously.
    Preferences.cache.remove(this)
    Preferences.context.getSharedPreferences(
        Preferences.widgetPrefsName,
        Context.MODE_PRIVATE
    ).edit().remove(this).apply()
}
@JvmName("remove2Of") fun remove2(key: String) = key.remove2()

fun String.equalsValue(value: Any): Boolean {
    val cache = Preferences.cache

    if (!cache.containsKey(this)) {
        val sharedPrefs = Preferences.context.getSharedPreferences(
            Preferences.widgetPrefsName,
            Context.MODE_PRIVATE
        )
        // all returns a snapshot of every entry; a key that is absent returns false and is not
        // cached.
        cache.put(this, sharedPrefs.all[this] ?: return false)
    }

    // == on boxed values also compares their types, so a stored Int 1 does not equal 1L.
    return cache[this] == value
}

fun String.putBoolean2(value: Boolean) {
    val cache = Preferences.cache

    // The cache is set first, so a read right after this call returns the new value even before
    // apply reaches disk.
    cache[this] = value

    val sharedPrefs = Preferences.context.getSharedPreferences(
        Preferences.widgetPrefsName,
        Context.MODE_PRIVATE
    )
    sharedPrefs.edit().putBoolean(this, value).apply()
}
@JvmName("putBoolean2Of") fun putBoolean2(key: String, value: Boolean) = key.putBoolean2(value)

/**
 *  保存 String 到 SharedPreferences
 */
fun String.putString2(value: String?) {
    val cache = Preferences.cache

    // A null value removes the cache entry, and putString with null removes the key from the file,
    // as SharedPreferences.Editor specifies.
    if (value == null) {
        cache.remove(this)
    } else {
        cache[this] = value
    }

    val sharedPrefs =
        Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    sharedPrefs.edit().putString(this, value).apply()
}
@JvmName("putString2Of") fun putString2(key: String, value: String?) = key.putString2(value)

/**
 *  保存 String  List 到 SharedPreferences
 */
fun String.putStringList(strs: List<String>) {
    val sharedPrefs = Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    // The cache is not touched here, so a value already cached under this key by getString is
    // still what getString returns.
    sharedPrefs.edit().putString(this, GsonBuilder().create().toJson(strs)).apply()
}
@JvmName("putStringListOf") fun putStringList(key: String, strs: List<String>) = key.putStringList(strs)

/**
 * 保存 Number List 到 SharedPreferences
 */
fun String.putIntList(ints: List<Int>) {
    val sharedPrefs = Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    sharedPrefs.edit().putString(this, GsonBuilder().create().toJson(ints)).apply()
}

/**
 * 保存 Int 到 SharedPreferences
 */
fun String.putInt2(value: Int) {
    val cache = Preferences.cache

    // The value replaces any earlier cached value of another type; for example, equalsValue(5L) on
    // this key is then false, because the cache holds an Int.
    cache[this] = value

    val sharedPrefs =
        Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    sharedPrefs.edit().putInt(this, value).apply()
}
@JvmName("putInt2Of") fun putInt2(key: String, value: Int) = key.putInt2(value)

/**
 * 保存 Long 到 SharedPreferences
 */
fun String.putLong2(value: Long) {
    val cache = Preferences.cache

    cache[this] = value

    val sharedPrefs =
        Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    sharedPrefs.edit().putLong(this, value).apply()
}
@JvmName("putLong2Of") fun putLong2(key: String, value: Long) = key.putLong2(value)

/**
 * 保存 Float 到 SharedPreferences
 */
fun String.putFloat2(value: Float) {
    val cache = Preferences.cache

    cache[this] = value

    val sharedPrefs =
        Preferences.context.getSharedPreferences(Preferences.widgetPrefsName, Context.MODE_PRIVATE)
    sharedPrefs.edit().putFloat(this, value).apply()
}

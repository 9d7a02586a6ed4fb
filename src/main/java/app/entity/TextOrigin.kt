/*
 * Stores a text source as a Room row that can also be passed as a Parcelable, with its content and
 * author names packed into the rule string. Reading content or author calls parse once. If version
 * is null, parse reads the old bracket format with regexes; otherwise it reads rule as a JSON map.
 * setRule writes that JSON map.
 */
package app.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.media.FieldMarker
import app.util.booleanToInt
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.regex.Pattern

/**
 * Group 2 captures the text inside the last brackets, so "content[a]author[b]" yields "b".
 */
private const val REGEX_THIS_LEGACY = """(^content\[.*]author\[)(.*)(]$)"""
/**
 * Group 2 captures the text between "content[" and "]author[", so "content[a]author[b]" yields
 * "a".
 */
private const val REGEX_CONTENT_LEGACY = """(^content\[)(.*)(]author\[.*]$)"""


@Entity
data class TextOrigin(
    @FieldMarker
    @PrimaryKey
    var id: Long? = null,

    var title: String = "",

    var url: String? = null,

    var rule: String? = null,

    var uniqueId: String? = null,

    var website: String? = null,

    var version: Int? = 0,

    var createTime: Long? = null,

    var modifyTime: Long? = null,

    var lastLoadTime: Long? = null,

    var interval: Int = 0,

    @FieldMarker
    var deleted: Int? = false.booleanToInt()
) : Parcelable {

    /**
     * Set by parse so later reads of content or author reuse the first result; like content and
     * author, it is neither a column nor parcelled.
     */
    @Ignore
    @FieldMarker
    var parsed = false

    @Ignore
    @FieldMarker
    var content: String? = null
        get() {
            // The first read fills the backing field from rule before returning it.
            this.parse()
            return field
        }

    @Ignore
    @FieldMarker
    var author: String? = null
        get() {
            this.parse()
            return field
        }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so any change to one side
     * must be mirrored on the other.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString() + "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
    }

    fun getAuthorNameLegacy(): String? {
        // A null rule becomes the text "null", which cannot match, so the result is null.
        return Pattern.compile(REGEX_THIS_LEGACY).matcher("$rule").let {
            if (it.matches()) return it.group(2)
            else return null
        }
    }

    fun getContentNameLegacy(): String? {
        return Pattern.compile(REGEX_CONTENT_LEGACY).matcher("$rule").let {
            if (it.matches()) return it.group(2)
            else return null
        }
    }

    // Rules without a version use the old "content[...]author[...]" format, newer ones are JSON.
    fun parse(): TextOrigin {
        // Any later read returns the cached result without parsing rule again.
        if (parsed) return this

        // The version default is 0, so only rows whose version is explicitly null take the legacy
        // path.
        if (version == null) {
            getContentNameLegacy().also {
                content = it
            }
            getAuthorNameLegacy().also {
                author = it
            }
        } else {
            (gson.fromJson(
                "$rule",
                object : TypeToken<HashMap<String, String>>() {}.type
            ) as? HashMap<String, String>)?.also {
                this.content = it["content"]
                this.author = it["author"]
            }
        }

        parsed = true
        return this
    }

    /**
     * The author key is left out when author is null, so ("a", null) gives {"content":"a"} and
     * parse later sets author to null.
     */
    fun setRule(content: String, author: String?) {
        val r = mutableMapOf("content" to content)
        if (author != null) {
            r["author"] = author
        }

        this.rule = gson.toJson(r)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeValue(id)
            writeString(title)
            writeString(url)
            writeString(rule)
            writeString(uniqueId)
            writeString(website)
            writeValue(version)
            writeValue(createTime)
            writeValue(modifyTime)
            writeValue(lastLoadTime)
            writeInt(interval)
            writeValue(deleted)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextOrigin> {
        /**
         * One Gson instance is built on first use and shared by every TextOrigin.
         */
        private val gson by lazy { GsonBuilder().create() }

        override fun createFromParcel(parcel: Parcel): TextOrigin {
            return TextOrigin(parcel)
        }

        override fun newArray(size: Int): Array<TextOrigin?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Room entity, Parcelable and Element2 for a text element holding content, layout, style bits,
 * shadow and rotation. Style is a bit set edited through addStyle and removeStyle. shadowNonNull
 * and shadowColorNonNull give drawing code fallbacks of 0 and black when those columns are null.
 * Of the elements shown, it is the only one with an export resolver, a FontHandler built around
 * the element. The textOrigin, which Room ignores, is parcelled after all the columns; the cached
 * manager is not parcelled.
 */
package app.entity

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.export.ExportResolver
import app.export.FontHandler
import app.media.FieldMarker
import app.util.booleanToInt
import app.util.parseAction
import me.sysavan.widgetx.view.ElementView

/**
 * A text element. x, y, width and textSize are in dp; style holds the flags 1 bold, 2 italic,
 * 4 underline; originId links a TextOrigin whose cached texts refresh text and author.
 */
@Entity
data class TextElement(
    @PrimaryKey @FieldMarker var id: Long? = null,
    @FieldMarker var widgetId: Long? = null,
    var originId: Long? = null,
    var text: String? = null,
    var author: String? = null,
    var x: Float = 0F,
    var y: Float = 0F,
    var width: Float = 200F,
    var textSize: Float = 14F,
    var textColor: Int = Color.WHITE,
    var align: Int = Gravity.START,
    var order: Int = 0,
    var style: Int? = 0,
    var typeface: String? = null,
    var action: String? = null,
    var rotation: Int = 0,
    var pivotX: Float? = null,
    var pivotY: Float? = null,
    var rotationVariable: String? = null,
    var shadow: Int? = null,
    var shadowColor: Int? = null,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    @FieldMarker var deleted: Int? = false.booleanToInt
) : Element2() {

    /**
     * The origin the export carries along, so an import can store it again.
     */
    @Ignore
    var textOrigin: TextOrigin? = null

    /**
     * Not parcelled, so a parcelled copy builds its own manager on first use.
     */
    @FieldMarker
    @Ignore
    var textElementManager: app.element.TextElement? = null

    val shadowNonNull: Int
        get() = shadow ?: 0

    val shadowColorNonNull: Int
        get() = shadowColor ?: Color.BLACK

    fun addStyle(flag: Int) {
        // A null style counts as 0: with style null, addStyle(1) gives 1, and then addStyle(4)
        // gives 5, bold plus underline.
        style = (style ?: 0) or flag
    }

    fun removeStyle(flag: Int) {
        // Clears only the given bits: style 5 with removeStyle(1) gives 5 and ~1 = 4; clearing a
        // bit that is not set changes nothing.
        style = (style ?: 0) and flag.inv()
    }

    override fun index() = order

    override fun resetOrder(order: Int) {
        // Called when elements are reordered; index then returns the new value.
        this.order = order
    }

    override fun action(): WidgetAction? = action.parseAction()

    /**
     * Built once and cached; createManager builds a new one for the given view each time.
     */
    override val elementManager: ElementView.ElementManager
        get() = textElementManager ?: app.element.TextElement(this).also { textElementManager = it }

    override fun createManager(elementView: ElementView): ElementView.ElementManager = app.element.TextElement(this, elementView)

    /**
     * Returns a new FontHandler on each call, wrapping this element.
     */
    override fun createExportResolver(): ExportResolver = FontHandler(this)

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readValue(Float::class.java.classLoader) as? Float,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // Read after the twenty-four constructor values, matching its place at the end of
        // writeToParcel.
        textOrigin = parcel.readParcelable(TextOrigin::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(widgetId)
        parcel.writeValue(originId)
        parcel.writeString(text)
        parcel.writeString(author)
        parcel.writeFloat(x)
        parcel.writeFloat(y)
        parcel.writeFloat(width)
        parcel.writeFloat(textSize)
        parcel.writeInt(textColor)
        // align is a non-null Gravity int written with writeInt; the default is Gravity.START.
        parcel.writeInt(align)
        parcel.writeInt(order)
        // style is nullable, so writeValue keeps null apart from 0.
        parcel.writeValue(style)
        parcel.writeString(typeface)
        parcel.writeString(action)
        parcel.writeInt(rotation)
        parcel.writeValue(pivotX)
        parcel.writeValue(pivotY)
        parcel.writeString(rotationVariable)
        // shadow and shadowColor are written as nullable values, so a copy keeps null and the
        // NonNull getters still apply their fallbacks.
        parcel.writeValue(shadow)
        parcel.writeValue(shadowColor)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        // A null origin is written as null and comes back as null.
        parcel.writeParcelable(textOrigin, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextElement> {
        override fun createFromParcel(parcel: Parcel): TextElement {
            return TextElement(parcel)
        }

        override fun newArray(size: Int): Array<TextElement?> {
            return arrayOfNulls(size)
        }
    }
}

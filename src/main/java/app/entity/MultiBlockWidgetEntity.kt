/*
 * A Room entity row for a widget split into row-by-col blocks, whose crop rectangle is stored as
 * four nullable edge columns, and which can also be passed between Android components as a
 * Parcelable. The parcel layout is positional: writeToParcel writes the fourteen constructor
 * fields, then the image, then the action list, and the Parcel constructor reads them back in
 * exactly that order, so the two must change together. Image and actions are @Ignore'd, so Room
 * never persists them; they survive only through parceling.
 */
package app.entity

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.util.booleanToInt

@Entity
data class MultiBlockWidgetEntity(
    @PrimaryKey
    var id: Long? = null,
    var appWidgetId: Int? = null,
    var imageId: Long? = null,
    var row: Int = 4,
    var col: Int = 4,
    @ColumnInfo(name = "_left")
    var left: Int? = null,
    @ColumnInfo(name = "_right")
    var right: Int? = null,
    var top: Int? = null,
    var bottom: Int? = null,
    var imageType: Int = 0,
    var temp: Int = true.booleanToInt,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    var deleted: Int? = null
) : Parcelable {

    /**
     * Nullable fields use readValue and writeValue so that null round-trips, while the non-null
     * row, col, imageType and temp use plain readInt.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        image = parcel.readParcelable(WidgetImage::class.java.classLoader)

        // An index whose action reads back as null is dropped from the rebuilt map, and a list
        // written as null leaves actions null.
        actions = parcel.createTypedArrayList(ActionIndex)
            ?.mapNotNull { (index, action) ->
                index to (action ?: return@mapNotNull null)
            }
            ?.toMap()
    }

    @Ignore
    var image: WidgetImage? = null

    @Ignore
    var actions: Map<Int, WidgetAction>? = null

    /**
     * Non-null only when all four edges are set; for example, left=0, top=0, right=100 with
     * bottom=null yields null. Assigning null clears all four columns.
     */
    var cropRect: Rect?
        get() {
            val _left = left ?: return null
            val _top = top ?: return null
            val _right = right ?: return null
            val _bottom = bottom ?: return null
            return Rect(_left, _top, _right, _bottom)
        }
        set(value) {
            left = value?.left
            right = value?.right
            top = value?.top
            bottom = value?.bottom
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeValue(id)
            writeValue(appWidgetId)
            writeValue(imageId)
            writeInt(row)
            writeInt(col)
            writeValue(left)
            writeValue(right)
            writeValue(top)
            writeValue(bottom)
            writeInt(imageType)
            writeInt(temp)
            writeValue(createTime)
            writeValue(modifyTime)
            writeValue(deleted)
            writeParcelable(image, flags)
            // Map entries are flattened into ActionIndex items because the map cannot be written
            // directly; a null map writes a null list.
            writeTypedList(actions?.map { (index, action) -> ActionIndex(index, action) })
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MultiBlockWidgetEntity> = MultiBlockWidgetEntityCreator
    }

    /**
     * Pairs a map key with its action so that the actions map can travel as a typed list.
     */
    data class ActionIndex(
        val index: Int,
        val action: WidgetAction?
    ) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readParcelable(WidgetAction::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(index)
            parcel.writeParcelable(action, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR lets the bare ActionIndex expression serve as the creator
         * passed to createTypedArrayList.
         */
        companion object CREATOR : Parcelable.Creator<ActionIndex> {
            override fun createFromParcel(parcel: Parcel): ActionIndex {
                return ActionIndex(parcel)
            }

            override fun newArray(size: Int): Array<ActionIndex?> {
                return arrayOfNulls(size)
            }
        }
    }

    object MultiBlockWidgetEntityCreator : Parcelable.Creator<MultiBlockWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): MultiBlockWidgetEntity {
            return MultiBlockWidgetEntity(parcel)
        }

        override fun newArray(size: Int): Array<MultiBlockWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }
}

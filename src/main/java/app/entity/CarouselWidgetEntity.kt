/*
 * Defines a carousel widget's settings as a Room entity that can also be passed between Android
 * components as a Parcel. The Parcel constructor reads values in exactly the order writeToParcel
 * writes them, so a new field must be added at the same position in both. The images and actions
 * fields are marked @Ignore, so Room skips them and they travel only through the parcel. Actions
 * are flattened into ActionIndex pairs when written and rebuilt into a map when read.
 */
package app.entity

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import app.converters.WidgetTypeConverters
import app.util.booleanToInt

@Entity
@TypeConverters(WidgetTypeConverters::class)
data class CarouselWidgetEntity(
    @PrimaryKey
    var id: Long? = null,
    var appWidgetId: Int? = null,
    var interval: Long = 1000,
    var dirPath: String? = null,
    var temp: Int = 1,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    var deleted: Int? = false.booleanToInt(),
    var titles: ArrayList<String>? = null,
    var titleSize: Int? = 14,
    var titleColor: Int? = Color.DKGRAY
) : Parcelable {
    @Ignore
    var images: List<WidgetImage>? = null

    @Ignore
    var actions: Map<Int, WidgetAction>? = null

    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readLong(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.createStringArrayList(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // Images and actions are read after the eleven constructor fields because writeToParcel
        // writes them last; reading them earlier would shift every value.
        images = parcel.createTypedArrayList(WidgetImage.CREATOR)
        // Entries without an action are skipped
        actions = parcel.createTypedArrayList(ActionIndex.CREATOR)
            ?.mapNotNull { index -> index.action?.let { index.index to it } }
            ?.toMap()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue stores a type tag with the value, so a null id reads back as null. The
        // non-null interval and temp use writeLong and writeInt, which match readLong and readInt.
        parcel.writeValue(id)
        parcel.writeValue(appWidgetId)
        parcel.writeLong(interval)
        parcel.writeString(dirPath)
        parcel.writeInt(temp)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        parcel.writeStringList(titles)
        parcel.writeValue(titleSize)
        parcel.writeValue(titleColor)
        parcel.writeTypedList(images)
        // Each map entry becomes an ActionIndex, so {0: a, 2: b} is written as [(0, a), (2, b)]
        // and rebuilt into the same map. A null map writes a null list, which reads back as null.
        val list = actions?.map { ActionIndex(it.key, it.value) }
        parcel.writeTypedList(list)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Holds one key and its nullable action while the map is sent through a parcel.
     */
    data class ActionIndex(
        val index: Int,
        val action: WidgetAction?
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readParcelable(WidgetAction::class.java.classLoader)
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(index)
            // writeParcelable writes a null action so that readParcelable returns null for it.
            parcel.writeParcelable(action, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ActionIndex> {
            override fun createFromParcel(parcel: Parcel): ActionIndex {
                return ActionIndex(parcel)
            }

            override fun newArray(size: Int): Array<ActionIndex?> {
                return arrayOfNulls(size)
            }
        }

    }

    companion object CREATOR : Parcelable.Creator<CarouselWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): CarouselWidgetEntity {
            return CarouselWidgetEntity(parcel)
        }

        override fun newArray(size: Int): Array<CarouselWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }
}

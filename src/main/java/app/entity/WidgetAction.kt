/*
 * Keeps one click action both as a Room row in the Action table and as a Parcelable. The secondary
 * constructor reads the eight stored fields in declaration order and then needSave, which
 * writeToParcel writes last, so both sides must keep the same sequence. Flags such as doubleCheck
 * and deleted are held as Int through booleanToInt. Nullable fields go through writeValue and
 * readValue, so a null survives the round trip.
 */
package app.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.util.booleanToInt

/**
 * A stored click action. type selects what happens (see app.util.createLaunchIntent) and data is
 * its argument, such as a package name, URL or phone number.
 */
@Entity(tableName = "Action")
data class WidgetAction(
    @PrimaryKey
    var id: Long? = null,
    var type: Int? = null,
    var data: String? = null,
    var description: String? = null,
    var doubleCheck: Int? = false.booleanToInt,
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    var deleted: Int? = false.booleanToInt
) : Parcelable {

    /**
     * Set when a newly picked action should also be stored in the Action table. Not stored, and
     * not carried by copy().
     */
    @Ignore
    var needSave: Boolean? = null

    /**
     * A copy without id, to be stored inside a widget row.
     */
    fun clearCopy() = copy(id = null)

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    ) {
        // needSave is not a constructor parameter, so it is read in the body after the primary
        // constructor has run. A null written by writeValue comes back as null through the as?
        // cast.
        needSave = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue stores a type tag with each value, which is why the nullable Long and Int
        // fields use it rather than writeLong or writeInt.
        parcel.writeValue(id)
        parcel.writeValue(type)
        parcel.writeString(data)
        parcel.writeString(description)
        parcel.writeValue(doubleCheck)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
        parcel.writeValue(needSave)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WidgetAction> {
        override fun createFromParcel(parcel: Parcel): WidgetAction {
            return WidgetAction(parcel)
        }

        override fun newArray(size: Int): Array<WidgetAction?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Holds a premium entitlement and lets it pass through an Android Parcel. The Parcel constructor
 * must read fields in exactly the order and types that writeToParcel writes them. Nullable Long
 * and Int go through writeValue and readValue so that null survives, and each boolean travels as
 * one byte.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

data class Premium(
    val title: String?,
    val expireTime: Long?,
    val unitPrice: Float,
    val duration: Int?,
    val v3Forever: Boolean,
    var remark: String?,
    var isSubscribed: Boolean
) : Parcelable {
    /**
     * A null expireTime counts as 0, so validity then rests only on v3Forever or isSubscribed.
     * Otherwise expireTime is compared against the current time in milliseconds.
     */
    val isValid get() = (expireTime ?: 0) > System.currentTimeMillis() || v3Forever || isSubscribed

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readFloat(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeValue(expireTime)
        parcel.writeFloat(unitPrice)
        parcel.writeValue(duration)
        parcel.writeByte(if (v3Forever) 1 else 0)
        parcel.writeString(remark)
        parcel.writeByte(if (isSubscribed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Premium> {
        override fun createFromParcel(parcel: Parcel): Premium {
            return Premium(parcel)
        }

        override fun newArray(size: Int): Array<Premium?> {
            return arrayOfNulls(size)
        }
    }
}

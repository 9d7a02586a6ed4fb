/*
 * Holds a user's account record as a Room entity that can also be passed through a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so any added or
 * reordered field must change both. The t field is read last, after the primary constructor has
 * run. isPro checks proType against expireTime and the current clock.
 */
package app.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity
data class UserInfo(
    @PrimaryKey
    var id: Long? = null,
    var uniqueId: String? = null,
    var username: String? = null,
    var nickname: String? = null,
    var avatar: String? = null,

    var sex: Int = 0,
    var phoneNumber: String? = null,
    var email: String? = null,
    var qq: String? = null,
    var wechat: String? = null,

    var level: Int = 0,
    var password: Boolean? = null,
    var modifyTime: Long = 0,
    var proType: Boolean = false,
    var expireTime: Long? = null,
    var note: String? = null,
    var token: String = "",
) : Parcelable {
    /**
     * Nullable id, password and expireTime use readValue and writeValue so that null survives. A
     * missing token falls back to an empty string, and proType travels as one byte, with 1 for
     * true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readLong(),
        parcel.readByte() != 0.toByte(),
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString() ?: ""
    ) {
        t = parcel.readString()
    }

    // Not stored by Room; only carried through the parcel
    @Ignore
    var t: String? = null

    //专业版是否过期
    val isExpire: Boolean
        get() = (expireTime ?: 0) < System.currentTimeMillis()

    /**
     * A null expireTime counts as 0, so the user is expired and isPro is false. For example,
     * expireTime 1000 with the clock at 2000 is expired even when proType is true.
     */
    val isPro: Boolean
        get() = !isExpire && proType

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(uniqueId)
        parcel.writeString(username)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeInt(sex)
        parcel.writeString(phoneNumber)
        parcel.writeString(email)
        parcel.writeString(qq)
        parcel.writeString(wechat)
        parcel.writeInt(level)
        parcel.writeValue(password)
        parcel.writeLong(modifyTime)
        parcel.writeByte(if (proType) 1 else 0)
        parcel.writeValue(expireTime)
        parcel.writeString(note)
        parcel.writeString(token)
        parcel.writeString(t)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android rebuilds UserInfo through the Parcel constructor, and newArray returns nulls for the
     * caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }
}

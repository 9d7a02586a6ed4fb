/*
 * Holds one entry made of an id, name, scheme and raw icon bytes. equals and hashCode are written
 * by hand so that two entries whose icons sit in separate arrays with the same bytes count as
 * equal and hash alike.
 */
package app.model

import java.util.Arrays

data class QuicklyItem(
    var id: Long? = null, var name: String? = null, var scheme: String? = null, var icon: ByteArray? = null
) {

    // Compares the icon by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as QuicklyItem
        if (id != other.id) return false
        if (name != other.name) return false
        if (scheme != other.scheme) return false
        // The mutable property is copied into a local so the compiler can smart-cast it to
        // non-null inside the branch.
        val icon = icon
        if (icon != null) {
            val otherIcon = other.icon ?: return false
            if (!Arrays.equals(icon, otherIcon)) return false
        } else if (other.icon != null) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (scheme?.hashCode() ?: 0)
        // Arrays.hashCode hashes the bytes by content, which keeps it in step with equals. A null
        // icon adds 0. Every field is a var, so the hash changes whenever a field changes.
        result = 31 * result + (icon?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}

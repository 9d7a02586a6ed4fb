package app.groups

import b4.j_2
import b4.k_2
import b4.l_2
import r2.f1_2

/** Looks up a group by [name]; only collections that support named groups can do this. */
@f1_2(version = "1.2")
fun k_2.fromGroupSource(name: String): j_2? {
    // Receivers that are not l_2 throw instead of returning null, so null comes only from get.
    val namedGroups = this as? l_2 ?: throw UnsupportedOperationException(
        "Retrieving groups by name is not supported on this platform."
    )
    return namedGroups.get(name)
}

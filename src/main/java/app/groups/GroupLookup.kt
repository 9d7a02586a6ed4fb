package app.groups

import kotlin.text.MatchGroup
import kotlin.text.MatchGroupCollection
import kotlin.text.MatchNamedGroupCollection

/** Looks up a group by [name]; only collections that support named groups can do this. */
@SinceKotlin("1.2")
fun MatchGroupCollection.fromGroupSource(name: String): MatchGroup? {
    // Receivers that are not MatchNamedGroupCollection throw instead of returning null, so null comes only from get.
    val namedGroups = this as? MatchNamedGroupCollection ?: throw UnsupportedOperationException(
        "Retrieving groups by name is not supported on this platform."
    )
    return namedGroups.get(name)
}

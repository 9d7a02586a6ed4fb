/*
 * Lists three caching choices, and the companion picks HASH_MAP as the default.
 */
package app.cache

enum class CacheStrategy {
    SPARSE_ARRAY,
    HASH_MAP,
    NO_CACHE;

    companion object {
        val DEFAULT: CacheStrategy = HASH_MAP
    }
}

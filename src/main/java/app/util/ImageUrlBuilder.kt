/*
 * Appends image query suffixes to a URL: slim only, or slim plus width.
 */
package app.util

object ImageUrlBuilder {

    fun appendSlimSuffix(url: String): String {
        return "$url?imageslim"
    }

    fun buildResizeUrl(url: String, width: Int): String {
        return "$url?imageslim&imageView2/2/w/$width/"
    }

}

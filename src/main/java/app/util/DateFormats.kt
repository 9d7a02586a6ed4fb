/*
 * Holds one shared yyyy-MM-dd formatter in the default locale, built lazily.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormats {
    const val YMD_PATTERN = "yyyy-MM-dd"

    val ymdFormat by lazy { SimpleDateFormat(YMD_PATTERN, Locale.getDefault()) }
}

/*
 * Formats nullable timestamps and dates in the default locale and returns "" for null.
 * formatRelativeTime picks the pattern from how long ago the time was.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A null Long becomes the current time.
 */
inline val Long?.toDate: Date
    get() = Date(this ?: System.currentTimeMillis())

fun java.util.Date?.formatDate(format: String): String = if (this == null) "" else SimpleDateFormat(
    format,
    Locale.getDefault()
).format(
    this
)

@JvmName("formatDateOf")
fun formatDate(date: Date?, format: String): String = date.formatDate(format)

fun Date?.formatYmd(): String = if (this == null) "" else DateFormats.ymdFormat.format(this)

@JvmName("formatYmdOf")
fun formatYmd(date: Date?): String = date.formatYmd()

fun Long?.formatRelativeTime(): String {
    // 0:时间为null返回空
    val time = this ?: return ""
    // 获取现在的时刻
    val now = System.currentTimeMillis()
    // The thresholds are 24 h and 364 days: 3 h ago shows "HH:mm", 30 days ago "MM-dd", 400 days
    // ago "yyyy-MM-dd"; a future time gives a negative gap and shows "HH:mm".
    return when {
        // 1:如果小于一天之内，返回时分
        (now - time) < 86400000L -> time.toDate.formatDate("HH:mm")
        // 2:如果在一年之内，返回月日
        (now - time) < 31449600000L -> time.toDate.formatDate("MM-dd")
        // 3:如果在一年之外，返回年月日
        else -> time.toDate.formatDate("yyyy-MM-dd")
    }
}

@JvmName("formatRelativeTimeOf")
fun formatRelativeTime(time: Long?): String = time.formatRelativeTime()

package app.time

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 将kotlin的Duration转换成java的Duration
 */
@SinceKotlin("1.6")
fun Duration.toJavaDuration(): java.time.Duration = toComponents { seconds, nanoseconds ->
    java.time.Duration.ofSeconds(
        seconds,
        nanoseconds.toLong()
    )
}


/**
 * 将java的Duration转换成kotlin的Duration
 */
@SinceKotlin("1.6")
fun java.time.Duration.toKotlinDuration() = seconds.toDuration(
    DurationUnit.SECONDS
) + nano.toDuration(DurationUnit.NANOSECONDS)

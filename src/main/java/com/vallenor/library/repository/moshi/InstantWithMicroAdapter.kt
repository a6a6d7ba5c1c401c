package com.vallenor.library.repository.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

/**
 * Moshi adapter for ZonedDateTime values sent by the Apps API as ISO-8601 instants with up to
 * microseconds, e.g. "2024-05-01T09:30:00.123456Z". Written back in UTC with microseconds.
 */
object InstantWithMicroAdapter {

    /**
     * Parses "yyyy-MM-ddTHH:mm:ss[.fraction](Z|+hh:mm)" with 0 to 9 fraction digits; formats with
     * the fraction digits it has (none when zero).
     */
    @JvmField
    val dateTimeWithMillisFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral('T')
        .appendPattern("HH:mm:ss")
        .optionalStart()
        .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
        .optionalEnd()
        .appendOffset("+HH:MM", "Z")
        .toFormatter()

    private val dateTimeWithMicrosFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral('T')
        .appendPattern("HH:mm:ss")
        .appendFraction(ChronoField.MICRO_OF_SECOND, 6, 6, true)
        .appendOffset("+HH:MM", "Z")
        .toFormatter()

    @FromJson
    fun fromJson(value: String): ZonedDateTime =
        dateTimeWithMillisFormatter.parse(value, ZonedDateTime::from)

    @ToJson
    fun toJson(value: ZonedDateTime): String =
        dateTimeWithMicrosFormatter.format(value.withZoneSameInstant(ZoneOffset.UTC))

    @FromJson
    @ISOInstantWithMicro
    fun fromQualifiedJson(value: String): ZonedDateTime = fromJson(value)

    @ToJson
    fun toQualifiedJson(@ISOInstantWithMicro value: ZonedDateTime): String = toJson(value)
}

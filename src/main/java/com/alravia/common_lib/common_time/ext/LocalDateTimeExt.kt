package com.alravia.common_lib.common_time.ext

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * Epoch milliseconds as UTC wall-clock time.
 */
fun Long.toLocalDateTimeAtUtc(): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneOffset.UTC)

/**
 * Reads this value in the JVM's default time zone and returns the same instant as UTC wall-clock time.
 */
fun LocalDateTime.fromLocalTimezoneToUtc(): LocalDateTime =
    atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()

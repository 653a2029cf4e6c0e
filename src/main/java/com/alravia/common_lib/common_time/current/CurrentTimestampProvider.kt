package com.alravia.common_lib.common_time.current

/**
 * Source of the current time, handed in by the library's caller.
 */
fun interface CurrentTimestampProvider {
    /**
     * Milliseconds since the Unix epoch. Tests pin it with fixedTimeAtUtc.
     */
    fun currentEpochMillis(): Long
}

/*
 * Builds concrete nightly quiet windows from a start and end hour and tells callers how long until
 * the next change. Every public method returns null when the schedule is disabled or fails
 * isValid. mostRecentWindow places the window at the latest start at or before now. window keeps
 * that window only while now is before its end, and nextTransitionMillis uses it to time the next
 * start or end.
 */
package bg.childcare.core

import java.time.Duration
import java.time.ZonedDateTime

data class GoodNightSchedule(
    val enabled: Boolean = false,
    val startHour: Int = 21,
    val endHour: Int = 1,
) {
    // End hours just after midnight count as the next day's hours.
    private val extendedEnd: Int get() = if (endHour in 0..1) endHour + 24 else endHour
    /**
     * Example: 21 to 1 gives 25 − 21 = 4 hours, while 23 to 23 gives 0, which isValid rejects.
     */
    val durationHours: Int get() = extendedEnd - startHour

    fun isValid(): Boolean = startHour in 21..23 && endHour in setOf(23, 0, 1) && durationHours in 2..4

    fun window(now: ZonedDateTime): GoodNightWindow? {
        if (!enabled || !isValid()) return null
        val candidate = mostRecentWindow(now)!!
        return candidate.takeIf { now.isBefore(it.end) }
    }

    fun mostRecentWindow(now: ZonedDateTime): GoodNightWindow? {
        if (!enabled || !isValid()) return null
        var start = now.toLocalDate().atTime(startHour, 0).atZone(now.zone)
        if (now.isBefore(start)) start = start.minusDays(1)
        var end = start.toLocalDate().atTime(endHour, 0).atZone(now.zone)
        if (!end.isAfter(start)) end = end.plusDays(1)
        return GoodNightWindow(start, end)
    }

    fun nextTransitionMillis(now: ZonedDateTime): Long? {
        if (!enabled || !isValid()) return null
        val active = window(now)
        val next = active?.end ?: now.toLocalDate().atTime(startHour, 0).atZone(now.zone).let {
            if (it.isAfter(now)) it else it.plusDays(1)
        }
        // The wait is clamped to at least 1 ms, so a caller never gets zero or a negative delay.
        return Duration.between(now, next).toMillis().coerceAtLeast(1L)
    }
}

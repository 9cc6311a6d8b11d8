/*
 * A concrete quiet window with a stable key and a display label.
 */
package bg.childcare.core

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

data class GoodNightWindow(val start: ZonedDateTime, val end: ZonedDateTime) {
    /**
     * The key joins the epoch millis of start and end.
     */
    val id: String get() = "${start.toInstant().toEpochMilli()}:${end.toInstant().toEpochMilli()}"
    /**
     * Formats the end as a 24-hour clock time.
     */
    val endLabel: String get() = end.format(DateTimeFormatter.ofPattern("HH:mm"))
}

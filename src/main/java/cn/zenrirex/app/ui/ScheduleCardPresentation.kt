/*
 * Turns a Schedule into short strings for a card: start and end clock text, category color, a
 * compact place name, a multi-day range summary and an income line. The object keeps no state.
 * start and end both go through clock, and range depends on the day list from
 * ScheduleCalendarLayout.dates.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.core.Schedule

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object ScheduleCardPresentation {
    /**
     * All-day schedules skip clock. Otherwise the first piece of timeLabel is the fallback when
     * startAt can't be parsed or formatted.
     */
    fun start(schedule: Schedule): String =
        if (schedule.allDay) "" else clock(schedule.startAt, schedule.timeLabel.split(*charArrayOf()).firstOrNull().orEmpty())

    fun end(schedule: Schedule): String =
        if (schedule.allDay) "" else clock(schedule.endAt, schedule.timeLabel.split(*charArrayOf()).lastOrNull().orEmpty())

    fun color(schedule: Schedule): String = if (schedule.completed) "" else schedule.category.color

    /** Shortens a location to at most six code points, without the city prefix. */
    fun compactPlace(location: String, city: String): String {
        var place = location.trim()
        val compactCity = city.trim()
        if (place.isEmpty() || place == compactCity) return ""
        if (compactCity.isNotEmpty() && place.startsWith(compactCity)) place = place.removePrefix(compactCity)
        val trailingRoom = Regex("").findAll(place).lastOrNull()
        var usedSuffix = false
        if (trailingRoom != null) {
            // Non-blank text after the last match wins. Otherwise the text before the match is
            // kept.
            val suffix = place.substring(trailingRoom.range.last + 1).trim()
            usedSuffix = suffix.isNotEmpty()
            place = if (usedSuffix) suffix else place.substring(0, trailingRoom.range.first)
        }
        if (!usedSuffix) place = place.replace(Regex(""), "")
        // takeLast(6) counts code points, not chars, so eight code points keep the final six and
        // no surrogate pair is split.
        val codePoints = place.replace(Regex(""), "").trim(*charArrayOf()).codePoints().toArray().takeLast(6).toIntArray()
        return String(codePoints, 0, codePoints.size)
    }

    fun range(schedule: Schedule, date: LocalDate?): String {
        val dates = ScheduleCalendarLayout.dates(schedule)
        if (dates.size <= 1) return ""
        // Days are matched by the date's ISO string. A date outside the span returns early, while
        // a null date still gets the summary.
        val index = date?.toString()?.let(dates::indexOf) ?: -1
        // Only middle days get a position, e.g. index 2 of 5 days gives 3/5.
        val marker = when {
            date == null -> ""
            index < 0 -> return ""
            index == 0 -> ""
            index == dates.lastIndex -> ""
            else -> "${index + 1}/${dates.size}"
        }
        return "$marker${schedule.startDate}${schedule.endDate}${dates.size}"
    }

    fun accounting(schedule: Schedule): String {
        val value = schedule.accounting
        if (value.totalIncomeCents <= 0) return ""
        // Counts as done only on exact equality, so an overpayment shows no received marker.
        val done = value.receivedIncomeCents == value.totalIncomeCents
        return "${amount(value.totalIncomeCents)}   ${if (done) "已收款 · 线下" else ""}"
    }

    fun clock(value: String, fallback: String): String =
        runCatching { DateTimeFormatter.ofPattern("").withZone(ScheduleCalendarLayout.zone).format(Instant.parse(value)) }
            .getOrDefault(fallback.trim())

    /**
     * Scale 2 keeps the cents, e.g. 1550 gives 15.50 while 1500 gives 15.
     */
    fun amount(cents: Long): String =
        if (cents % 100L == 0L) (cents / 100L).toString() else BigDecimal.valueOf(cents, 2).toPlainString()
}

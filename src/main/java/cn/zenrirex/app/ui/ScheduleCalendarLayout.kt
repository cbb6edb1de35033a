/*
 * Lays out schedules on a Monday-first month grid. days builds the grid, dates expands a schedule
 * into ISO date strings, and make places those dates into per-week lanes with labels and per-day
 * overflow counts. cities uses the same expansion to pick one trimmed city per date, and today
 * reads the date in a fixed zone.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.core.Schedule
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

object ScheduleCalendarLayout {
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    /**
     * All-day schedules come first, since sorting descending on the boolean puts true ahead; then
     * start, title and id break ties.
     */
    val order: Comparator<Schedule> = compareByDescending<Schedule> { it.allDay }.thenBy { it.startAt }.thenBy { it.title }.thenBy { it.scheduleId }

    fun today(): LocalDate = LocalDate.now(zone)

    data class Segment(val schedule: Schedule, val lane: Int, val label: String, val starts: Boolean, val ends: Boolean)
    data class Day(val segments: List<Segment> = emptyList(), val overflow: Int = 0)

    fun days(month: YearMonth): List<LocalDate> {
        // Steps back to Monday: a month whose first day is a Wednesday (value 3) starts 2 days
        // earlier. The end pads forward to Sunday, so the list splits evenly into weeks.
        val start = month.atDay(1).minusDays(month.atDay(1).dayOfWeek.value - 1L)
        val end = month.atEndOfMonth().plusDays(7L - month.atEndOfMonth().dayOfWeek.value)
        return generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
    }

    fun dates(schedule: Schedule): List<String> =
        if (schedule.coveredDates.isNotEmpty()) schedule.coveredDates
        else {
            // An unparseable start gives no dates, an unparseable end gives one day, and an end
            // before the start gives an empty list.
            val start = runCatching { LocalDate.parse(schedule.startDate) }.getOrNull() ?: return emptyList()
            val end = runCatching { LocalDate.parse(schedule.endDate) }.getOrDefault(start)
            generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.map { it.toString() }.toList()
        }

    fun make(days: List<LocalDate>, schedules: List<Schedule>, laneCount: Int = 2): Map<String, Day> {
        val result = days.associate { it.toString() to Day() }.toMutableMap()
        // A non-positive lane count returns only empty days, with no overflow counted.
        if (laneCount <= 0) return result
        val dates = schedules.associate { it.scheduleId to dates(it) }
        days.chunked(7).forEach { weekDays ->
            val keys = weekDays.map { it.toString() }
            // Each schedule becomes its first and last covered column in the week, sorted by
            // earlier start and then wider span, so greedy lane filling keeps long bars low.
            val positioned = schedules.mapNotNull { schedule ->
                val indices = keys.indices.filter { keys[it] in dates[schedule.scheduleId].orEmpty() }
                if (indices.isEmpty()) null else Triple(schedule, indices.first(), indices.last())
            }.sortedWith(compareBy<Triple<Schedule, Int, Int>> { it.second }.thenByDescending { it.third }.thenBy { it.first.scheduleId })
            // Last occupied day index per lane within the week; -1 means free.
            val ends = IntArray(laneCount) { -1 }
            positioned.forEach { (schedule, start, end) ->
                // Schedules that fit no free lane are only counted as overflow.
                val lane = ends.indexOfFirst { it < start }
                if (lane < 0) return@forEach
                ends[lane] = end
                val covered = dates[schedule.scheduleId].orEmpty()
                for (index in start..end) {
                    val date = keys[index]
                    // Only the week's first column gets a title. Because ISO strings sort by date,
                    // a schedule that began earlier gets the continuation prefix.
                    val label = if (index == start) {
                        val first = covered.first()
                        val continuation = first < date
                        (if (continuation) "续 · " else "") + schedule.title
                    } else ""
                    val day = result.getValue(date)
                    result[date] = day.copy(segments = day.segments + Segment(schedule, lane, label, date == covered.first(), date == covered.last()))
                }
            }
            keys.forEach { date ->
                val day = result.getValue(date)
                val occurrences = schedules.count { date in dates[it.scheduleId].orEmpty() }
                // Three schedules on a day with two lanes leave overflow 1.
                result[date] = day.copy(segments = day.segments.sortedBy { it.lane }, overflow = (occurrences - day.segments.size).coerceAtLeast(0))
            }
        }
        return result
    }

    fun cities(schedules: List<Schedule>): Map<String, String> {
        // An unparseable createdAt loses to any parsed stamp.
        fun stamp(schedule: Schedule): Instant = runCatching { Instant.parse(schedule.createdAt) }.getOrDefault(Instant.MIN)
        // Per date, the most recently created schedule wins; ties go to the larger id.
        val owners = linkedMapOf<String, Schedule>()
        schedules.forEach { schedule ->
            dates(schedule).forEach { date ->
                val current = owners[date]
                // With equal stamps and ids, the later schedule in the list wins.
                if (current == null || stamp(current) < stamp(schedule) || stamp(current) == stamp(schedule) && current.scheduleId <= schedule.scheduleId) owners[date] = schedule
            }
        }
        return owners.mapValues { it.value.city.trim() }
    }
}

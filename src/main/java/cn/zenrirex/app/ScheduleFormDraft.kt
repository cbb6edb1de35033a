/*
 * Holds the editable state of a schedule form as an immutable draft. A draft is built fresh by
 * create or from a stored Schedule by from, and changed through copy-based helpers such as
 * withStart. validationError checks it, and body turns it into a JSON request. Times are kept as
 * local wall-clock values read in the fixed zone. The amount stays as the typed yuan text and
 * becomes cents only when it is checked or sent.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.notifications.ReminderPreferences
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

data class ScheduleFormDraft(
    val title: String = "",
    val categoryId: String = "system-musician-other",
    val allDay: Boolean = false,
    val start: LocalDateTime,
    val end: LocalDateTime,
    val city: String = "",
    val location: String = "",
    val note: String = "",
    val totalYuan: String = "",
    val receiptStatus: String = "unpaid",
    val incomeRevision: Int = 0,
    val historicalNote: String = "",
    val mapPointJson: String? = null,
    val reminderJson: String? = null
) {
    /**
     * Any status other than "unpaid" counts as received, including unknown values.
     */
    val incomeReceived: Boolean
        get() = receiptStatus != "unpaid"

    fun totalCents(): Long {
        val raw = totalYuan.trim()
        if (raw.isEmpty()) return 0
        // Allows up to nine integer digits and two decimals, so "12.5" passes and becomes 1250
        // cents below; a blank amount gave 0 above instead of an error.
        require(Regex("^[0-9]{1,9}(\\.[0-9]{1,2})?$").matches(raw)) { "金额须为有效数字，最多两位小数" }
        val parsed = raw.toBigDecimal()
        // The regex still admits 999999999.99, so this bound caps the amount at eight integer
        // digits, which also keeps longValueExact in range.
        require(parsed <= BigDecimal("99999999.99")) { "金额须为有效数字，最多两位小数" }
        return parsed.movePointRight(2).longValueExact()
    }

    /**
     * Turns any totalCents failure into its message and demands a positive amount once income is
     * received. For example, status "paid" with an empty amount yields the first message.
     */
    fun accountingError(): String? = runCatching {
        require(!incomeReceived || totalCents() > 0) { "请先填写收入金额" }
        // When income is not received, the check above short-circuits, so this call is what still
        // catches a malformed amount.
        totalCents()
    }.exceptionOrNull()?.message

    /**
     * Checks run in order and only the first failing message is returned. Title, city and location
     * are trimmed before counting, but the note is counted untrimmed. All-day drafts compare dates
     * only, so a same-day start and end pass.
     */
    fun validationError(): String? {
        return when {
            title.trim().isEmpty() -> "请填写行程标题"
            count(title.trim()) > 30 -> "标题最多 30 个字"
            allDay && end.toLocalDate() < start.toLocalDate() -> "结束日期不能早于开始日期"
            !allDay && end <= start -> "结束时间必须晚于开始时间"
            count(note) > 200 -> "备注最多 200 个字"
            count(city.trim()) > 30 -> "城市名称过长"
            count(location.trim()) > 100 -> "详细地点过长"
            categoryId.isBlank() -> "请选择角色标签"
            accountingError() != null -> accountingError()
            reminderJson != null && runCatching { ReminderPreferences.parse(reminderJson) }.isFailure -> "请选择有效的提醒强度和时间"
            else -> null
        }
    }

    /**
     * Keeps the current length when the start moves, so 10:00–11:30 moved to 14:00 ends at 15:30,
     * and lengths under one minute become one. For all-day drafts the end only moves when the new
     * start passes it.
     */
    fun withStart(value: LocalDateTime): ScheduleFormDraft {
        val duration = Duration.between(start, end).toMinutes().coerceAtLeast(1)
        val nextEnd = if (allDay) maxOf(end, value) else value.plusMinutes(duration)
        return copy(start = value, end = nextEnd)
    }

    /**
     * Throws for any draft that validationError flags. Timed drafts send UTC instants; all-day
     * drafts send only dates. The reminder key is left out entirely when reminderJson is null.
     */
    fun body(id: String?): JSONObject {
        require(validationError() == null) { validationError().orEmpty() }
        val cents = totalCents()
        return JSONObject()
            .put("scheduleId", id ?: JSONObject.NULL)
            .put("title", title.trim())
            .put("categoryId", categoryId)
            .put("allDay", allDay)
            .put("startDate", start.toLocalDate())
            .put("endDate", end.toLocalDate())
            .put("startAt", if (allDay) JSONObject.NULL else start.atZone(zone).toInstant().toString())
            .put("endAt", if (allDay) JSONObject.NULL else end.atZone(zone).toInstant().toString())
            .put("city", city.trim())
            .put("location", location.trim())
            .put("note", note.trim())
            .put("mapPoint", mapPointJson?.let(::JSONObject) ?: JSONObject.NULL)
            .put("accountingType", if (cents > 0) "income" else "none")
            .put("amountCents", cents)
            .put("currency", "CNY")
            .put(
                "accountingV3",
                JSONObject()
                    .put("schemaVersion", 3)
                    .put("totalCents", cents)
                    .put("receiptStatus", receiptStatus)
                    .put("expectedRevision", incomeRevision)
            )
            .also { body -> reminderJson?.let { body.put("reminder", JSONObject(it)) } }
    }

    companion object {
        /**
         * Single zone used for every conversion between local times and instants.
         */
        val zone: ZoneId = ZoneId.of("Asia/Shanghai")

        // Length in characters as the user sees them (code points, not UTF-16 units).
        fun count(text: String): Int = text.codePointCount(0, text.length)

        /**
         * A given date is combined with the current time of day. Seconds are dropped, the length
         * is one hour and default reminder preferences are used.
         */
        fun create(date: LocalDate? = null, now: LocalDateTime = LocalDateTime.now(zone)): ScheduleFormDraft {
            val startValue = (date?.atTime(now.toLocalTime()) ?: now).withSecond(0).withNano(0)
            return ScheduleFormDraft(
                start = startValue,
                end = startValue.plusMinutes(60),
                reminderJson = ReminderPreferences().json()
            )
        }

        fun from(item: Schedule): ScheduleFormDraft {
            // Tries an instant, then an offset time, then a local time, and falls back to the
            // start of the given date. All-day items pass "", so they always land on the date.
            fun range(value: String?, date: String) = runCatching { Instant.parse(value).atZone(zone).toLocalDateTime() }
                .recoverCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).toLocalDateTime() }
                .recoverCatching { LocalDateTime.parse(value) }
                .getOrElse { LocalDate.parse(date).atStartOfDay() }
                .withSecond(0)
                .withNano(0)

            return ScheduleFormDraft(
                title = item.title,
                categoryId = item.category.categoryId,
                allDay = item.allDay,
                start = range(if (item.allDay) "" else item.startAt, item.startDate),
                end = range(if (item.allDay) "" else item.endAt, item.endDate),
                city = item.city,
                location = item.location,
                note = item.note,
                totalYuan = item.accounting.totalIncomeCents.takeIf { it > 0 }?.toBigDecimal()?.movePointLeft(2)?.toPlainString().orEmpty(),
                receiptStatus = item.accounting.receiptStatus,
                incomeRevision = item.accounting.incomeRevision,
                historicalNote = item.accounting.historicalNote,
                mapPointJson = item.mapPointJson,
                reminderJson = item.reminderJson
            )
        }
    }
}

/*
 * Holds one schedule entry as an immutable value; its dates, times and timestamps stay plain
 * strings and are not parsed or checked here.
 */
package cn.zenrirex.app.core

/**
 * Callers may leave out the last three fields: completed is then false and both JSON strings are
 * null.
 */
data class Schedule(
    val scheduleId: String,
    val title: String,
    val category: Category,
    val allDay: Boolean,
    val startDate: String,
    val endDate: String,
    val startAt: String,
    val endAt: String,
    val coveredDates: List<String>,
    val city: String,
    val location: String,
    val note: String,
    val creatorNickname: String,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val timeLabel: String,
    val accounting: Accounting,
    val completed: Boolean = false,
    val mapPointJson: String? = null,
    val reminderJson: String? = null,
)

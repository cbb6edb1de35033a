/*
 * Builds the guest calendar's five fixed sample schedules for whatever month is given, so they
 * always land inside the month that is shown.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.core.Accounting
import cn.zenrirex.app.core.AccountingType
import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.core.ScheduleRoles
import java.time.YearMonth

/** Sample schedules of the guest calendar, placed in the given month; shipped with the app. */
object GuestSamples {
    /**
     * The day numbers used reach at most 20, so atDay is valid in every month. Amounts are in
     * cents, so 2_000_000 is 20,000 yuan.
     */
    fun schedules(month: YearMonth): List<Schedule> = listOf(
        sample(month, 0, "品牌商演", "system-musician-a", 5, 5, "19:30 21:00", "上海", "上海梅赛德斯奔驰文化中心", "提前两小时到场彩排", 2_000_000L),
        sample(month, 1, "音乐节", "system-musician-c", 12, 14, "", "杭州", "杭州奥体中心", "三天演出，全天安排", 0L),
        sample(month, 2, "录棚", "system-musician-d", 12, 12, "14:00 18:00", "杭州", "城西录音棚", "新歌人声录制", 0L),
        sample(month, 3, "化妆造型", "system-makeup-a", 13, 13, "08:00 10:00", "杭州", "酒店化妆间", "音乐节第二天造型", 60_000L),
        sample(month, 4, "排练", "system-musician-f", 20, 20, "10:00 12:00", "上海", "排练室", "乐队合排", 0L),
    )

    /**
     * The id is "example-" plus the index. Samples can be neither edited nor deleted and have no
     * timestamps or covered dates.
     */
    private fun sample(month: YearMonth, index: Int, title: String, categoryId: String, startDay: Int, endDay: Int, time: String, city: String, location: String, note: String, incomeCents: Long): Schedule {
        val start = month.atDay(startDay).toString()
        val end = month.atDay(endDay).toString()
        // An empty time string marks an all-day sample, whose label becomes "全天"; otherwise the
        // time text is used as the label.
        val allDay = time.isEmpty()
        // Accounting is income only when the amount is positive; zero gives an empty none record.
        return Schedule(
            scheduleId = "example-$index",
            title = title,
            category = ScheduleRoles.category(categoryId),
            allDay = allDay,
            startDate = start,
            endDate = end,
            startAt = "",
            endAt = "",
            coveredDates = emptyList(),
            city = city,
            location = location,
            note = note,
            creatorNickname = "示例成员",
            canEdit = false,
            canDelete = false,
            createdAt = "",
            updatedAt = "",
            timeLabel = if (allDay) "全天" else time,
            accounting = if (incomeCents > 0) Accounting(AccountingType.income, incomeCents) else Accounting(AccountingType.none, 0L),
        )
    }
}

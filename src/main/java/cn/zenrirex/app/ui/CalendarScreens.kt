/*
 * Calendar UI: the month grid shared by Home and the guest sample calendar, the Home page with the
 * selected day's schedules, and the monthly schedule list. ScheduleCalendarLayout supplies the
 * grid days, each day's lane segments and overflow count, the cities per day, the date strings
 * each schedule covers and the sort order. The screens filter state.schedules by those ISO date
 * strings and render the result through scheduleCards. Month changes and reloads go through
 * AppState (changeCalendarMonth, refreshCalendar, loadMonthSchedules), while UiState holds the
 * loading, loaded and error flags the screens read.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.UiState
import cn.zenrirex.app.core.AppContract
import cn.zenrirex.app.core.Schedule
import java.time.LocalDate
import java.time.YearMonth

/** Schedule cards for a LazyColumn, keyed by schedule id (ScheduleItemKey / ScheduleItemContent). */
private fun LazyListScope.scheduleCards(items: List<Schedule>, store: AppState, state: UiState) {
    // Keys come from scheduleId, so a row keeps its item state when the list reorders. Ids must be
    // unique within one list, because LazyColumn rejects duplicate keys.
    items(
        count = items.size,
        key = ScheduleItemKey({ it.scheduleId }, items),
        contentType = ScheduleItemContentType(ScheduleItemsDefaultContentType, items),
        itemContent = ScheduleItemContent(items, store, state).content,
    )
}

/** Month header: ‹ month › and, on Home, 今. */
@Composable
private fun MonthBar(month: YearMonth, onMonth: (YearMonth) -> Unit, onToday: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // YearMonth arithmetic crosses years: January minus one month gives December of the
        // previous year.
        TextButton(onClick = { onMonth(month.minusMonths(1)) }, content = prevLabel)
        Text("${month.year}年${month.monthValue}月", Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // The today button appears only when onToday is given; the list screen passes null.
        if (onToday != null) TextButton(onClick = onToday, content = todayLabel)
        TextButton(onClick = { onMonth(month.plusMonths(1)) }, content = nextLabel)
    }
}

/**
 * The month grid of Home and of the sample calendar: weekday row, ScheduleCalendarLayout's weeks,
 * the day's city, two lanes of segments and "+N". A tap on a day goes to onDay, on a bar to onBar.
 */
@Composable
fun MonthGrid(month: YearMonth, schedules: List<Schedule>, selectedDay: LocalDate?, onDay: ((LocalDate) -> Unit)? = null, onBar: ((Schedule) -> Unit)? = null) {
    // Days are recomputed only when the month changes, and segments and cities only when the month
    // or schedules change. The lookups below use day.toString(), the ISO date, as the key.
    val days = remember(month) { ScheduleCalendarLayout.days(month) }
    val grid = remember(days, schedules) { ScheduleCalendarLayout.make(days, schedules) }
    val cities = remember(schedules) { ScheduleCalendarLayout.cities(schedules) }
    // Not remembered, so it is read again on every recomposition.
    val today = ScheduleCalendarLayout.today()
    Row(Modifier.fillMaxWidth()) {
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            Text(it, Modifier.weight(1f), color = QColors.Secondary, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
    // Rows are built from runs of seven days, to line up with the Monday-first weekday header.
    days.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            week.forEach { day ->
                val cell = grid[day.toString()] ?: ScheduleCalendarLayout.Day()
                Column(
                    Modifier.weight(1f).heightIn(min = 70.dp)
                        .background(if (day == selectedDay) QColors.PrimarySoft else Color.Transparent)
                        .then(if (onDay == null) Modifier else Modifier.clickable { onDay(day) })
                        .padding(1.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            day.dayOfMonth.toString(),
                            color = if (day == today) QColors.Primary else if (YearMonth.from(day) == month) QColors.Text else QColors.Secondary,
                            fontSize = 13.sp,
                            fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal,
                        )
                        // An empty city string is skipped, so no blank label takes up room.
                        cities[day.toString()]?.takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = QColors.Secondary, fontSize = 8.sp, maxLines = 1)
                        }
                    }
                    // Two lanes a day; a lane without a segment stays empty so
                    // multi-day bars line up across the week.
                    for (lane in 0 until 2) {
                        // Only the first segment in each lane is shown; any extras appear through
                        // the overflow count.
                        val segment = cell.segments.firstOrNull { it.lane == lane }
                        Text(
                            segment?.label.orEmpty(),
                            Modifier.fillMaxWidth().padding(top = 1.dp)
                                .background(if (segment == null) Color.Transparent else categoryColor(ScheduleCardPresentation.color(segment.schedule)))
                                .then(if (segment == null || onBar == null) Modifier else Modifier.clickable { onBar(segment.schedule) }),
                            color = QColors.Paper,
                            fontSize = 9.sp,
                            maxLines = 1,
                        )
                    }
                    // Counts schedules that did not fit into the two lanes; for example, four that
                    // day with two shown gives "+2".
                    if (cell.overflow > 0) Text("+${cell.overflow}", color = QColors.Secondary, fontSize = 9.sp)
                }
            }
        }
    }
}

@Composable
fun HomeScreen(store: AppState) {
    val state = store.state
    val month = state.homeMonth
    // Remembered per store, so MonthGrid gets the same onDay object across recompositions.
    val selectDay = remember(store) { SelectCalendarDayRef(store) }
    val today = ScheduleCalendarLayout.today()
    // Keeps schedules whose covered ISO dates include the selected day. A schedule running from
    // the 12th to the 14th appears when any of those three days is selected.
    val daySchedules = state.schedules.filter { state.selectedDay.toString() in ScheduleCalendarLayout.dates(it) }.sortedWith(ScheduleCalendarLayout.order)
    AppPage {
        PageTitle(state.currentTeam?.name ?: AppContract.APP_NAME) {
            IconButton(onClick = OpenTeamSwitcherRef(store), content = `ComposableSingletons$ZenrirexAppKt`.switchTeamIcon)
            ScanIconButton(store)
            MoreIconButton(store)
            TextButton(onClick = { store.navigate(Screen.PersonalCenter) }, content = `ComposableSingletons$ZenrirexAppKt`.personalCenterButton)
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column(Modifier.fillMaxWidth().background(QColors.Paper)) {
                    // The arrows pass false for both flags. The today button jumps to the month
                    // containing today with the third flag set to true.
                    MonthBar(month, { store.changeCalendarMonth(it, false, false) }) {
                        store.changeCalendarMonth(YearMonth.from(today), false, true)
                    }
                    MonthGrid(month, state.schedules, state.selectedDay, onDay = selectDay)
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${state.selectedDay.monthValue}月${state.selectedDay.dayOfMonth}日", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { store.refreshCalendar() }) { Text("刷新") }
                    TextButton(onClick = { store.openScheduleForm(state.selectedDay) }, content = addLabel)
                }
            }
            // The error sits above the cards instead of replacing them, so already loaded
            // schedules stay visible next to it.
            state.calendarError?.let { item { ErrorState(it) { store.refreshCalendar() } } }
            // The loading placeholder appears only before the first load. A reload of a loaded
            // calendar keeps the old cards, and the cards are emitted in every branch.
            if (state.calendarLoading && !state.calendarLoaded) {
                item(content = `ComposableSingletons$ZenrirexAppKt`.loadingItem)
            } else if (daySchedules.isEmpty()) {
                item { Text("当天暂无行程", color = QColors.Secondary) }
            }
            scheduleCards(daySchedules, store, state)
        }
    }
}

@Composable
fun ScheduleListScreen(store: AppState) {
    val state = store.state
    val month = state.listMonth
    // month.toString() is "yyyy-MM", so any covered date with that prefix places the schedule in
    // this month. A schedule crossing a month boundary shows in both months.
    val schedules = state.schedules.filter { schedule -> ScheduleCalendarLayout.dates(schedule).any { it.startsWith(month.toString()) } }.sortedWith(ScheduleCalendarLayout.order)
    AppPage {
        val back = store.calendarBackReference()
        // Back to Home, which shows its own month again.
        PageTitle("行程列表", { back(); store.loadMonthSchedules() }) {
            // New schedules default to today when the current month is shown, and otherwise to the
            // first day of the shown month.
            TextButton(onClick = { store.openScheduleForm(ScheduleCalendarLayout.today().takeIf { YearMonth.from(it) == month } ?: month.atDay(1)) }, content = `ComposableSingletons$ZenrirexAppKt`.newButton)
        }
        // The second argument true marks this as the list's month, unlike Home, which passes
        // false.
        MonthBar(month, { store.changeCalendarMonth(it, true, false) }, null)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Precedence is first-load placeholder, then error, then the empty message. Cards
            // still follow whatever placeholder is shown.
            if (state.calendarLoading && !state.calendarLoaded) {
                item(content = `ComposableSingletons$ZenrirexAppKt`.loadingItem)
            } else if (state.calendarError != null) {
                item { ErrorState(state.calendarError) { store.loadMonthSchedules() } }
            } else if (schedules.isEmpty()) {
                item(content = `ComposableSingletons$ZenrirexAppKt`.noSchedulesItem)
            }
            scheduleCards(schedules, store, state)
            item {
                // Always present at the end, so a reload is possible even when the list is empty.
                TextButton(onClick = { store.loadMonthSchedules() }, modifier = Modifier.fillMaxWidth(), content = `ComposableSingletons$ZenrirexAppKt`.reloadSchedulesButton)
            }
        }
    }
}

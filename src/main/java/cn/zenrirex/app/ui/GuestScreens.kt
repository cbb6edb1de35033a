/*
 * Guest screens shown before login: a landing page with the feature card, login and legal links, a
 * sample month calendar built from GuestSamples, and a detail page for one sample. Samples are
 * passed between screens only by their list index. The calendar and the detail page each rebuild
 * the list for the current month, so the same index names the same sample. The calendar shares
 * MonthGrid with Home but passes no day handler and no selected day.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.Screen
import cn.zenrirex.app.core.AppContract
import java.time.YearMonth

@Composable
fun GuestScreen(store: AppState) {
    AppPage {
        PageTitle(AppContract.APP_NAME) { ScanIconButton(store) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppCard(content = `ComposableSingletons$ZenrirexAppKt`.guestFeatures)
            // Both the card, through its clickable modifier, and the menu row below it open the
            // sample calendar.
            AppCard(Modifier.clickable { store.navigate(Screen.GuestCalendar) }, `ComposableSingletons$ZenrirexAppKt`.sampleTeamCard)
            MenuRow("查看示例月历") { store.navigate(Screen.GuestCalendar) }
            PrimaryButton("登录", { store.navigate(Screen.Login) }, modifier = Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                TextButton(onClick = { store.navigate(Screen.Terms) }, content = `ComposableSingletons$ZenrirexAppKt`.termsButton)
                TextButton(onClick = { store.navigate(Screen.Privacy) }, content = `ComposableSingletons$ZenrirexAppKt`.privacyButton)
            }
        }
    }
}

/**
 * The month that contains today according to ScheduleCalendarLayout.
 */
private fun sampleMonth(): YearMonth = YearMonth.from(ScheduleCalendarLayout.today())

/** The sample month: ScheduleCalendarLayout's weeks, two lanes a day, "+N" overflow and the day's city. */
@Composable
fun GuestCalendarScreen(store: AppState) {
    // Remembered once, so the month does not move while the screen stays composed, even across a
    // month boundary.
    val month = remember { sampleMonth() }
    val samples = remember(month) { GuestSamples.schedules(month) }
    AppPage {
        PageTitle("示例月历", onBack = { store.navigate(Screen.Guest) })
        Text(AppContract.Copy.EXAMPLE_BADGE, color = QColors.Coral, fontSize = 13.sp)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            AppCard {
                Text("${month.year}年${month.monthValue}月", fontWeight = FontWeight.Bold)
                // The tapped schedule comes from this same list, so indexOf finds its position for
                // the detail route.
                MonthGrid(month, samples, null, onBar = { store.navigate(Screen.GuestSchedule(samples.indexOf(it))) })
            }
            AppCard {
                samples.forEachIndexed { index, schedule ->
                    MenuRow("${month.monthValue}月${schedule.startDate.takeLast(2).toInt()}日 · ${schedule.title}") { store.navigate(Screen.GuestSchedule(index)) }
                }
            }
        }
    }
}

/** One sample schedule's details. */
@Composable
fun GuestScheduleScreen(store: AppState, index: Int) {
    // getOrNull turns an out-of-range index into null, which shows the empty state instead of
    // throwing.
    val schedule = remember(index) { GuestSamples.schedules(sampleMonth()).getOrNull(index) }
    AppPage {
        PageTitle("行程详情", onBack = { store.navigate(Screen.GuestCalendar) })
        Text(AppContract.Copy.EXAMPLE_BADGE, color = QColors.Coral, fontSize = 13.sp)
        if (schedule == null) EmptyState("暂无行程", "示例行程不存在") else AppCard {
            Text(schedule.title, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            DetailRow("标签", schedule.category.name)
            // Shows a single date when the sample starts and ends on the same day, and otherwise a
            // range.
            DetailRow("日期", if (schedule.startDate == schedule.endDate) schedule.startDate else "${schedule.startDate} 至 ${schedule.endDate}")
            DetailRow("时间", schedule.timeLabel)
            DetailRow("城市", schedule.city)
            DetailRow("地点", schedule.location)
            DetailRow("创建人", schedule.creatorNickname)
            // The income row appears only when there is income, formatted by
            // ScheduleCardPresentation.amount.
            if (schedule.accounting.totalIncomeCents > 0) DetailRow("收入", "¥" + ScheduleCardPresentation.amount(schedule.accounting.totalIncomeCents))
            if (schedule.note.isNotEmpty()) Text(schedule.note, color = QColors.Secondary)
        }
    }
}

/*
 * Compose UI for trip reminder settings and the notification inbox, all reading from and acting
 * through AppState or a caller callback. ReminderEditor keeps only its expanded flag: every
 * control builds a new ReminderPreferences with copy or toggle and passes it to change, so the
 * caller owns and stores the value. The inbox loads notices on entry, and tapping one calls
 * store.openNotification. NotificationDestinationScreen then shows either the schedule form for
 * the resolved target or a detail page with progress and retry. Both pages go back through
 * store.notificationBack.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.notifications.ReminderPreferences

@Composable
fun ReminderEditor(value: ReminderPreferences, enabled: Boolean, change: (ReminderPreferences) -> Unit) { AppCard {
    // Expansion is local UI state held by remember, so it is not part of the preferences and
    // starts collapsed again when the editor leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // 整个头部行可点击以展开/收起
    TextButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth().testTag("reminder-expansion")) {
        Text("行程提醒", modifier = Modifier.weight(1f), color = QColors.Text)
        Text(value.getSummary(), color = QColors.Secondary)
        Text(if (expanded) "⌃" else "⌄")
    }
    if (expanded) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text("行程提醒", modifier = Modifier.weight(1f)); Switch(checked = value.enabled, onCheckedChange = { change(value.copy(enabled = it)) }, modifier = Modifier.testTag("reminder-enabled"), enabled = enabled) }
        if (value.enabled) {
            // Only the keys weak and medium are offered; itemShape(i, 2) gives the first and
            // second button their outer end shapes. If intensity holds any other key, no segment
            // shows as selected.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) { listOf("weak" to "弱提醒", "medium" to "中提醒").forEachIndexed { i, (key, label) -> SegmentedButton(selected = value.intensity == key, onClick = { change(value.copy(intensity = key)) }, shape = SegmentedButtonDefaults.itemShape(i, 2), enabled = enabled) { Text(label) } } }
            // Any intensity other than medium, including weak or an unknown key, is described as
            // push only.
            Text(if (value.intensity == "medium") "App推送＋短信" else "App推送", color = QColors.Secondary, fontSize = 13.sp)
            Text("提醒时间（可多选）", fontWeight = FontWeight.SemiBold)
            // Each option flips its offset through value.toggle, and the tick mark reflects
            // whether that offset is in value.offsets, so several offsets can be active at once.
            ReminderPreferences.options.forEach { (offset, label) -> TextButton(onClick = { change(value.toggle(offset)) }, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("reminder-offset-$offset"), enabled = enabled) { Text(label, modifier = Modifier.weight(1f)); Text(if (offset in value.offsets) "✓" else "○") } }
            Text("提醒所有可见该行程的人，包含你自己。全天行程按当天9点，跨天行程按首次开始时间提醒。", color = QColors.Secondary, fontSize = 12.sp)
        }
    }
} }

/** 消息列表内容块，供 ReminderInboxScreen 调用。 */
@Composable
fun ReminderInboxContent(store: AppState, quotaRow: @Composable (String, String) -> Unit) {
    val ui = store.state.notifications
    // The Unit key runs the load once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.loadNotifications() }
    HuaweiEnableNotificationButton(store)
    ui.pushMessage?.let { Text(it, color = QColors.Secondary, fontSize = 13.sp) }
    ui.quota?.let { quotaRow("短信提醒", it) }
    ui.error?.let { Text(it, color = QColors.Danger) }
    // The spinner appears only while no notices are held yet, so a refresh keeps the existing list
    // on screen without a spinner.
    if (ui.loading && ui.notices.isEmpty()) { CircularProgressIndicator(); Text("正在加载消息…") }
    // The empty message needs a finished load with no error, so it never shows next to the error
    // text.
    if (!ui.loading && ui.error == null && ui.notices.isEmpty()) Text("暂无提醒消息", color = QColors.Secondary)
    // An empty body falls back to the title, shown on a single line.
    ui.notices.forEach { n -> TextButton(onClick = { store.openNotification(n.id, n) }, modifier = Modifier.fillMaxWidth().testTag("message-${n.id}")) { Text(n.body.ifEmpty { n.title }, modifier = Modifier.fillMaxWidth(), color = QColors.Text, maxLines = 1) } }
    // The button is disabled during a load so loads do not overlap, and its label switches to
    // retry after an error.
    TextButton(onClick = store::loadNotifications, enabled = !ui.loading) { Text(if (ui.error == null) "刷新消息" else "重试") }
}

@Composable fun ReminderInboxScreen(store: AppState, quotaRow: @Composable (String, String) -> Unit) {
    AppPage {
        PageTitle("消息中心", onBack = store::notificationBack)
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
            AppCard { ReminderInboxContent(store, quotaRow) }
        }
    }
}

@Composable fun NotificationDestinationScreen(store: AppState) { val ui = store.state.notifications; val target = ui.target
    // A non-null target replaces the whole page with the schedule form for its scheduleId.
    // Otherwise retry reopens by pendingId, and does nothing when pendingId is null.
    if (target != null) ScheduleFormContent(store, target.schedule.scheduleId, null, target) else AppPage { PageTitle("消息详情", onBack = store::notificationBack); Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) { ui.selected?.let { AppCard { Text(it.title, fontWeight = FontWeight.Bold); Text(it.body) } }; if (ui.opening) { CircularProgressIndicator(); Text("正在打开行程…") }; ui.openError?.let { ErrorState(it) { ui.pendingId?.let(store::openNotification) } } } } }

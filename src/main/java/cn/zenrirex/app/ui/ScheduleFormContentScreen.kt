/*
 * Shows the create and edit form for one team schedule. It loads an existing schedule into an
 * editable draft and sends saves and deletes to AppState. ScheduleFormContent picks the team and
 * resets all form state whenever the team, schedule id or initial date changes. ScheduleFormBody
 * keeps the draft in value and a baseline in original, and whether they differ decides if leaving
 * asks to discard. Loading runs in an effect that re-runs on retry, and editing is gated by the
 * loaded schedule's permissions and the store's submitting flag, with FormField and FormDateField
 * as the labelled inputs.
 */
package cn.zenrirex.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenrirex.app.AppState
import cn.zenrirex.app.ScheduleFormDraft
import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.notifications.NotificationTarget
import cn.zenrirex.app.notifications.ReminderPreferences
import cn.zenrirex.shared.ScheduleRolePicker
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * The notification's team wins over the current team, so a schedule opened from a notification is
 * edited in that notification's team.
 */
@Composable
fun ScheduleFormContent(
    state: AppState,
    id: String?,
    initialDate: LocalDate?,
    notificationTarget: NotificationTarget? = null,
) {
    // With no team from either the notification or the current state, nothing is drawn.
    val team = notificationTarget?.teamId ?: state.state.currentTeam?.teamId ?: return
    // Keying on team, id and initialDate throws away every remembered field below, so switching
    // schedule or team starts from a fresh draft instead of reusing the old one.
    key(team, id, initialDate) {
        ScheduleFormBody(state, team, id, initialDate, notificationTarget)
    }
}

@Composable
private fun ScheduleFormBody(
    state: AppState,
    team: String,
    id: String?,
    initialDate: LocalDate?,
    notificationTarget: NotificationTarget?,
) {
    // The schedule as loaded. It supplies canEdit, canDelete and the historical category, and it
    // stays null for a new schedule.
    var originalItem by remember { mutableStateOf<Schedule?>(null) }
    // The working draft that every field edits through copy. For an existing id it is replaced
    // once loading finishes.
    var value by remember { mutableStateOf(ScheduleFormDraft.create(initialDate)) }
    var original by remember { mutableStateOf(value) }
    // Starts true for an existing id, so the blank draft is never shown before the load effect has
    // run.
    var loading by remember { mutableStateOf(id != null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the error state's retry button. Its value serves only as the effect key.
    var retry by remember { mutableIntStateOf(0) }
    // Becomes true after the first category selection on a new schedule, so only that selection is
    // folded into the baseline.
    var userChangedCategory by remember { mutableStateOf(false) }
    // Set from the role picker's onReady callback. Save stays disabled until it is true.
    var categoryExpanded by remember { mutableStateOf(false) }
    var accountingExpanded by remember { mutableStateOf(false) }
    var discardDialog by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    // Used only when the saved reminder settings are enabled. Otherwise saveSchedule is called
    // directly.
    val requestSchedulePermissionAndSave = rememberEnableHuaweiNotifications(state) { state.saveSchedule(value.body(id)) }
    // While the store reports a submit in progress, every input, the delete button and back are
    // blocked.
    val submitState = state.state.formSubmitting
    // An existing schedule stays read-only until it has loaded and reports canEdit. While it
    // loads, or if loading fails, it cannot be edited. A new schedule is always editable.
    val readOnly = id != null && originalItem?.canEdit != true
    // Compares draft and baseline with equals, so undoing an edit by hand clears the change again.
    val hasChanges = original != value
    fun requestBack() {
        // Back is ignored while a submit is running. With unsaved edits it asks for confirmation
        // first.
        if (!submitState) {
            if (hasChanges) discardDialog = true else state.closeScheduleForm()
        }
    }
    // System back goes through the same check as the title's back action.
    BackHandler { requestBack() }
    // Each retry increment re-runs this effect. prepareScheduleForm runs for new schedules too,
    // and a new schedule then stops here.
    LaunchedEffect(retry) {
        // Runs first on every pass, retries included.
        state.prepareScheduleForm()
        if (id == null) return@LaunchedEffect
        // Reset before each attempt, so a retry shows the spinner again instead of the old error.
        loading = true
        error = null
        try {
            // A schedule carried by the notification target is used directly, with no load call.
            val loaded = notificationTarget?.schedule ?: state.loadScheduleForm(id)
            originalItem = loaded
            value = ScheduleFormDraft.from(loaded)
            // The loaded draft becomes the baseline, so opening a schedule does not count as a
            // change and back does not ask to discard.
            original = value
            // The accounting section opens on load only when there is an income amount or a
            // historical note to show.
            accountingExpanded = (value.totalYuan.isNotEmpty() || value.historicalNote.isNotEmpty())
        } catch (failure: CancellationException) {
            // Cancellation, for example when the key block is replaced, propagates instead of
            // showing up as a load error.
            throw failure
        } catch (failure: Exception) {
            // A failure without a message still shows a generic load error.
            error = failure.message ?: "行程加载失败"
        } finally {
            // Runs for success, failure and cancellation alike, so the spinner is cleared in every
            // case.
            loading = false
        }
    }
    AppPage {
        // The title reads as new-schedule when id is null and as details otherwise. The save
        // action is offered only while editing is allowed.
        PageTitle(if (id == null) "新建行程" else "行程详情", onBack = { requestBack() }) {
            // Save needs loading finished, the picker ready, no submit running and
            // validationError() returning null. So a draft that lacks only its title still keeps
            // save disabled.
            if (!readOnly) {
                // A reminder JSON that cannot be parsed counts as reminders off, so saving goes
                // ahead without the notification permission request.
                TextButton(
                    onClick = {
                        val reminderEnabled =
                            runCatching { ReminderPreferences.parse(value.reminderJson).enabled }
                                .getOrDefault(false)
                        if (reminderEnabled) requestSchedulePermissionAndSave() else state.saveSchedule(value.body(id))
                    },
                    modifier = Modifier.testTag("form-save"),
                    enabled = !loading && categoryExpanded && !submitState && value.validationError() == null,
                ) { Text(if (submitState) "保存中…" else "保存") }
            }
        }
        // Exactly one of three things is shown: the spinner, the error with retry, or the form.
        if (loading) Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        } else if (error != null) {
            ErrorState(error!!, onRetry = { retry += 1 })
        } else {
            val innerScroll = rememberScrollState()
            // weight(1f) gives the form the height left under the title, so it scrolls inside the
            // page. imePadding keeps focused fields above the keyboard.
            Column(
                Modifier.weight(1f).imePadding().verticalScroll(innerScroll).testTag("form-scroll"),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                AppCard {
                    Text("行程", fontWeight = FontWeight.Bold)
                    // Every input follows the same rule: it is enabled only when the form is not
                    // read-only and no submit is running.
                    FormField("标题 *", value.title, "例如：品牌广告拍摄", "form-title", !readOnly && !submitState) {
                        value = value.copy(title = it)
                    }
                    // The limit is checked on the trimmed title using ScheduleFormDraft.count, not
                    // String.length.
                    if (value.title.isNotEmpty() && ScheduleFormDraft.count(value.title.trim()) > 30) {
                        Text("标题最多 30 个字", color = QColors.Danger)
                    }
                    // Role lookups go through ScheduleFormRoleRequest with the notification
                    // target, and contextKey ties the picker to the current team. historical is
                    // the loaded schedule's category, or null for a new schedule.
                    ScheduleRolePicker(
                        categoryID = value.categoryId,
                        request = { path, payload -> ScheduleFormRoleRequest(notificationTarget, state, path, payload) },
                        historical = originalItem?.category,
                        contextKey = team,
                        enabled = !readOnly && !submitState,
                        onReady = { categoryExpanded = it },
                        onSelect = { selectedId ->
                            value = value.copy(categoryId = selectedId)
                            // The first category picked for a new schedule also goes into the baseline,
                            // so it isn't treated as an unsaved change.
                            if (id == null && !userChangedCategory) {
                                original = original.copy(categoryId = selectedId)
                                userChangedCategory = true
                            }
                        },
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Toggling all-day changes only the flag. Start and end keep their clock
                        // times.
                        Text("全天行程", Modifier.weight(1f)); Switch(checked = value.allDay, onCheckedChange = { value = value.copy(allDay = it) }, modifier = Modifier.testTag("form-all-day"), enabled = !readOnly && !submitState)
                    }
                    // A new start goes through value.withStart, while a new end is a plain copy of
                    // the chosen time.
                    FormDateField("开始", value.start, value.allDay, !readOnly && !submitState) { time -> value = value.withStart(time) }
                    FormDateField("结束", value.end, value.allDay, !readOnly && !submitState) { value = value.copy(end = it) }
                    // All-day ranges compare dates only, so the end may fall on the start day.
                    // Timed ranges need the end strictly after the start, so equal times are
                    // rejected.
                    if (if (value.allDay) value.end.toLocalDate() < value.start.toLocalDate() else value.end <= value.start) Text(if (value.allDay) "结束日期不能早于开始日期" else "结束时间必须晚于开始时间", color = QColors.Danger)
                    Text("结束时间默认比开始时间晚 60 分钟；同一时间可记录多条行程。", color = QColors.Secondary, fontSize = 12.sp)
                }
                AppCard {
                    Text("地点（选填）", fontWeight = FontWeight.Bold)
                    // The stored map point is dropped only when the text really changes. A
                    // callback with identical text keeps it, so typing "北京" over "北京" does not
                    // lose the point.
                    FormField("城市", value.city, "例如：北京", "form-city", !readOnly && !submitState) { value = value.copy(city = it, mapPointJson = if (it == value.city) value.mapPointJson else null) }
                    // Same rule as the city: any real change to the detailed location clears the
                    // stored map point.
                    FormField("详细地点", value.location, "例如：朝阳区某摄影棚", "form-location", !readOnly && !submitState) { value = value.copy(location = it, mapPointJson = if (it == value.location) value.mapPointJson else null) }
                }
                AppCard {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("备注（选填）", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        // The counter and the 200 limit both use ScheduleFormDraft.count.
                        Text("${ScheduleFormDraft.count(value.note)}/200", color = QColors.Secondary, fontSize = 12.sp)
                    }
                    // The note is not cut while typing. Overlong text is only flagged below.
                    OutlinedTextField(value.note, { value = value.copy(note = it) }, Modifier.fillMaxWidth().testTag("form-note"), enabled = !readOnly && !submitState, placeholder = { Text("可填写补充说明") }, minLines = 3)
                    // Exactly 200 counted characters passes; 201 shows the limit error.
                    if (ScheduleFormDraft.count(value.note) > 200) Text("备注最多 200 个字", color = QColors.Danger)
                }
                AppCard {
                    TextButton(
                        onClick = { accountingExpanded = !accountingExpanded },
                        modifier = Modifier.fillMaxWidth().testTag("form-accounting"),
                    ) {
                        Text("记账（选填）", Modifier.weight(1f), color = QColors.Text, fontWeight = FontWeight.Bold)
                        Text(if (accountingExpanded) "⌃" else "⌄")
                    }
                    // Collapsing the section only hides the fields. The draft keeps its accounting
                    // values.
                    if (accountingExpanded) {
                        // Income is locked once it is marked received, so the recorded amount
                        // cannot change under a receipt.
                        OutlinedTextField(value.totalYuan, { value = value.copy(totalYuan = it) }, Modifier.fillMaxWidth().testTag("form-income"), enabled = !readOnly && !submitState && !value.incomeReceived, label = { Text("收入（元）") }, placeholder = { Text("0.00") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Any status other than the two paid values is shown as unpaid.
                            Text(when (value.receiptStatus) { "paid_offline" -> "已收款 · 线下"; "paid_online" -> "已收款 · 线上"; else -> "未收款" }, Modifier.weight(1f), color = QColors.Secondary)
                            // Online receipts cannot be toggled here. Marking paid offline needs
                            // an amount that parses to more than 0 cents; an unparseable amount
                            // disables it. Reverting to unpaid is always allowed.
                            TextButton(
                                onClick = { value = value.copy(receiptStatus = if (value.incomeReceived) "unpaid" else "paid_offline") },
                                modifier = Modifier.testTag("form-receipt"),
                                enabled = !readOnly && !submitState && value.receiptStatus != "paid_online" && if (value.incomeReceived) true else runCatching { value.totalCents() > 0 }.getOrDefault(false),
                            ) { Text(if (value.incomeReceived) "恢复未收款" else "标记线下已收款") }
                        }
                        // The historical note is read-only, and no field here edits it.
                        if (value.historicalNote.isNotEmpty()) Text(value.historicalNote, color = QColors.Secondary, fontSize = 12.sp)
                        // Accounting problems are reported inside the section, so they are hidden
                        // while it is collapsed.
                        value.accountingError()?.let { Text(it, color = QColors.Danger) }
                    }
                }
                // If the reminder JSON cannot be parsed, the editor is hidden rather than replaced
                // with defaults that would overwrite it.
                val reminder = runCatching { ReminderPreferences.parse(value.reminderJson) }.getOrNull()
                if (reminder != null) {
                    // Each edit re-serialises the preferences into reminderJson. The save button
                    // parses that JSON again to decide on the permission flow.
                    ReminderEditor(reminder, !readOnly && !submitState) { value = value.copy(reminderJson = it.json()) }
                } else Text("提醒配置无法读取，请重新打开行程。", color = QColors.Danger)
                // The missing-title rule is left out of this summary, since the title field is
                // marked required. Save stays disabled because it checks the full validation.
                val rule = value.validationError().takeUnless { it == "请填写行程标题" }
                if (rule != null) Text(rule, color = QColors.Danger)
                if (state.state.formError != null) Text(state.state.formError!!, modifier = Modifier.testTag("form-error"), color = QColors.Danger)
                // Delete is offered only for an existing schedule whose loaded copy reports
                // canDelete, so it is absent after a load failure.
                if (id != null && originalItem?.canDelete == true) TextButton(onClick = { deleteDialog = true }, modifier = Modifier.fillMaxWidth(), enabled = !submitState) { Text("删除行程", color = QColors.Danger) }
                Spacer(Modifier.height(24.dp))
            }
        }
        // Confirming closes the form without saving. Dismissing keeps the current draft.
        if (discardDialog) AlertDialog(
            onDismissRequest = { discardDialog = false },
            confirmButton = { TextButton(onClick = { discardDialog = false; state.closeScheduleForm() }) { Text("放弃修改") } },
            dismissButton = { TextButton(onClick = { discardDialog = false }) { Text("继续编辑") } },
            title = { Text("要放弃这些修改吗？") },
        )
        // id!! holds because this dialog opens only from the delete button, which exists only when
        // id is not null. The message switches to the cross-day wording when the end date is after
        // the start date, for example a schedule that ends two days after it starts. Same-day
        // dates get the plain wording.
        if (deleteDialog) AlertDialog(
            onDismissRequest = { deleteDialog = false },
            confirmButton = { TextButton(onClick = { deleteDialog = false; state.deleteSchedule(id!!) }) { Text("删除行程", color = QColors.Danger) } },
            dismissButton = { TextButton(onClick = { deleteDialog = false }) { Text("取消") } },
            title = { Text("删除这条行程？") },
            text = {
                Text(
                    if (value.end.toLocalDate() > value.start.toLocalDate()) "将删除从开始到结束的整条跨天行程，并写入团队日志。"
                    else "删除后行程将不再显示，并会写入团队日志。"
                )
            },
        )
    }
}

/**
 * A label above a full-width text field. tag becomes the field's test tag.
 */
@Composable
private fun FormField(label: String, value: String, placeholder: String, tag: String, enabled: Boolean, onChange: (String) -> Unit) {
    Text(label, color = QColors.Secondary, fontSize = 14.sp)
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), enabled = enabled, placeholder = { Text(placeholder) })
}

/**
 * Opens a date picker and, unless allDay, a 24-hour time picker, then reports the combined value
 * through onChange. Cancelling either dialog reports nothing.
 */
@Composable
private fun FormDateField(label: String, time: LocalDateTime, allDay: Boolean, enabled: Boolean, onChange: (LocalDateTime) -> Unit) {
    val context = LocalContext.current
    // The platform date picker counts months from 0, hence monthValue - 1 going in and month + 1
    // coming out: picking the fifth month delivers 4, which becomes month 5. Seconds and
    // nanoseconds of the old time survive, since only the hour and minute are replaced.
    TextButton(onClick = {
        DatePickerDialog(context, { _, year, month, day ->
            val next = LocalDate.of(year, month + 1, day).atTime(time.toLocalTime())
            // All-day entries skip the time picker, so the old clock time stays in the value even
            // though it is not displayed.
            if (allDay) onChange(next) else TimePickerDialog(context, { _, hour, minute ->
                onChange(next.withHour(hour).withMinute(minute))
            }, time.hour, time.minute, true).show()
        }, time.year, time.monthValue - 1, time.dayOfMonth).show()
    }, modifier = Modifier.fillMaxWidth().testTag("form-date-$label"), enabled = enabled) {
        Text(label, Modifier.weight(1f), color = QColors.Text)
        // The format drops the time for all-day entries, matching the skipped time picker.
        Text(time.format(DateTimeFormatter.ofPattern(if (allDay) "yyyy/MM/dd" else "yyyy/MM/dd HH:mm")), color = QColors.Text)
    }
}

/*
 * Sends one complete, reopen or delete request for a schedule and applies the reply to the
 * in-memory schedule list. After the call, and before any error is shown or pending state is
 * cleared, performScheduleActionCurrent(generation, teamId) must pass. Only then does the calendar
 * load restart for the current month.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.core.schedule
import cn.zenrirex.app.network.ApiException
import cn.zenrirex.app.ui.ScheduleCardAction

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

import org.json.JSONObject

internal suspend fun AppState.performScheduleActionBlock(
    teamId: String,
    scheduleId: String,
    action: ScheduleCardAction,
    original: Schedule,
    job: Ref.ObjectRef<Job>,
    generation: Long
) {
    try {
        val request = JSONObject().put("teamId", teamId).put("scheduleId", scheduleId)
        // Delete sends no completed field. Complete sends true, and any other action sends false.
        if (action != ScheduleCardAction.Delete) request.put("completed", action == ScheduleCardAction.Complete)
        val response = api.call("schedule", if (action == ScheduleCardAction.Delete) "deleteSchedule" else "setScheduleCompleted", request)
        // Drop the result if the team or session changed while the request was running
        if (!performScheduleActionCurrent(generation, teamId)) return
        // Bumps calendarSequence and cancels any running calendarJob before loadMonthSchedules
        // starts a fresh load.
        calendarSequence += 1
        calendarJob?.cancel()
        // If the reply has no parseable "schedule" object, the original is reused with completed
        // derived from the action. Delete never uses this value.
        val actual = response.optJSONObject("schedule")?.schedule() ?: original.copy(
            completed = action == ScheduleCardAction.Complete
        )
        val schedules = if (action == ScheduleCardAction.Delete) {
            state.schedules.filterNot { it.scheduleId == scheduleId }
        } else {
            state.schedules.map { schedule -> if (schedule.scheduleId == scheduleId) actual else schedule }
        }
        state = state.copy(schedules = schedules)
        loadMonthSchedules(state.calendarMonth ?: visibleMonth())
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error message.
        if (error is CancellationException) throw error
        if (!performScheduleActionCurrent(generation, teamId)) return
        if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        else state = state.copy(message = error.message ?: "操作失败，请稍后重试")
    } finally {
        // Runs on every exit, including early returns and cancellation, so the job never stays in
        // operations.
        operations -= job.element
        if (performScheduleActionCurrent(generation, teamId)) {
            state = state.copy(pendingScheduleIds = state.pendingScheduleIds - scheduleId)
        }
    }
}

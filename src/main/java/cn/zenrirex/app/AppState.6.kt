package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.TeamMember
import cn.zenrirex.app.core.TeamRole
import cn.zenrirex.app.core.bool
import cn.zenrirex.app.core.category
import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.string
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.ui.ScheduleCalendarLayout
import cn.zenrirex.app.ui.ScheduleCardAction
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {
    private val auth = CloudBaseClient(application)
    private val api = BusinessApi(auth)
    private val operations = mutableSetOf<Job>()
    private var calendarJob: Job? = null
    private var calendarSequence = 0L
    private var calendarOrigin: Screen = Screen.Home

    fun changeCalendarMonth(month: YearMonth, list: Boolean, today: Boolean) {
        when {
            list -> setState(state.copy(
                listMonth = month
            ))
            else -> setState(state.copy(
                homeMonth = month,
                selectedDay = if (today) ScheduleCalendarLayout.today() else month.atDay(1)
            ))
        }
        loadMonthSchedules(month.toString())
    }

    fun openCalendarSchedule(id: String) {
        // Remember where the detail was opened from, so calendarBack returns to the list or to
        // home.
        calendarOrigin =
            if (state.screen == Screen.ScheduleList) Screen.ScheduleList else Screen.Home
        navigate(Screen.ScheduleDetail(id))
    }

    fun calendarBack() {
        // Outside a detail screen, back always leads home.
        navigate(if (state.screen is Screen.ScheduleDetail) calendarOrigin else Screen.Home)
    }

    fun loadMonthSchedules(month: String = visibleMonth()) = fetchCalendar(month, false)

    fun refreshCalendar(month: String = visibleMonth()) = fetchCalendar(month, true)

    private fun fetchCalendar(month: String, refreshTeam: Boolean) {
        val team = state.currentTeam ?: return
        val teamId = team.teamId ?: return
        // A month string that does not parse is ignored and no request is made.
        val parsedMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return
        val generation = auth.generation
        // Each fetch takes a new sequence number. An older request that finishes late fails
        // current() and leaves state alone.
        val requestId = ++calendarSequence
        calendarJob?.cancel()
        // Switching teams resets the months, the selected day and the pending ids. Refetching the
        // same team and month keeps the old schedules shown while loading.
        val changedTeam = state.calendarTeamId != teamId
        val cachedSameMonth = !changedTeam && state.calendarMonth == month
        setState(
            state.copy(
                calendarTeamId = teamId,
                calendarMonth = month,
                homeMonth = if (changedTeam) parsedMonth else state.homeMonth,
                listMonth = if (changedTeam) parsedMonth else state.listMonth,
                selectedDay = if (changedTeam) ScheduleCalendarLayout.today() else state.selectedDay,
                calendarLoading = true,
                calendarLoaded = cachedSameMonth && state.calendarLoaded,
                calendarError = null,
                schedules = if (cachedSameMonth) state.schedules else emptyList(),
                pendingScheduleIds = if (changedTeam) emptySet() else state.pendingScheduleIds
            )
        )

        // A response only counts while the session, this request and the current team are unchanged.
        fun current() = generation == auth.generation &&
            requestId == calendarSequence &&
            state.currentTeam?.teamId == teamId

        // The job is created lazily so its own reference exists before the body runs. The finally
        // block needs that reference to remove this job from operations and to clear calendarJob
        // only when it still points here.
        lateinit var job: Job
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val scheduleResponse = api.call("schedule", "getSchedulesByMonth", JSONObject().apply {
                    put("teamId", teamId); put("month", month)
                })
                if (current()) {
                    setState(state.copy(
                        schedules = schedules(scheduleResponse),
                        calendarLoading = false,
                        calendarLoaded = true,
                        calendarError = null
                    ))
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (current()) {
                    setState(state.copy(
                        calendarLoading = false,
                        calendarError = error.message
                    ))
                }
            } finally {
                operations.remove(job)
                // A newer fetch may already have replaced calendarJob. Only clear the field when
                // it still refers to this job.
                if (calendarJob === job) calendarJob = null
            }
        }
        operations += job
        calendarJob = job
        // The job starts only after it is registered, so its finally block can never run before
        // operations holds it.
        job.start()
    }

    fun performScheduleAction(id: String, action: ScheduleCardAction) {
        val team = state.currentTeam ?: return
        val teamId = team.teamId ?: return
        val schedule = state.schedules.firstOrNull { it.scheduleId == id } ?: return
        // A schedule with an action already in flight ignores repeated taps.
        if (id in state.pendingScheduleIds) return
        // Delete is checked against canDelete. Every other action needs canEdit.
        val allowed = if (action == ScheduleCardAction.Delete) schedule.canDelete else schedule.canEdit
        if (!allowed) {
            setState(state.copy(toast = "无权限操作！"))
            return
        }
        val generation = auth.generation
        // The id stays pending until the action succeeds, fails or is handed to editing.
        setState(state.copy(pendingScheduleIds = state.pendingScheduleIds + id))

        // The result only counts while the session and the team shown in the calendar are unchanged.
        fun current() = auth.generation == generation &&
            state.currentTeam?.teamId == teamId &&
            state.calendarTeamId == teamId

        lateinit var job: Job
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                if (action == ScheduleCardAction.Delete) {
                    api.call(
                        "schedule",
                        "deleteSchedule",
                        JSONObject().apply { put("teamId", teamId); put("scheduleId", id) }
                    )
                    // The server delete has already happened. If the team changed meanwhile, the
                    // local list is left as it is, and a team change clears pendingScheduleIds in
                    // fetchCalendar.
                    if (!current()) {
                        throw CancellationException("团队已切换")
                    }
                    setState(state.copy(
                        schedules = state.schedules - schedule,
                        pendingScheduleIds = state.pendingScheduleIds - id
                    ))
                } else {
                    if (!current()) {
                        throw CancellationException("团队已切换")
                    }
                    beginEditSchedule(schedule, consumePending = true)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (current()) {
                    setState(state.copy(
                        pendingScheduleIds = state.pendingScheduleIds - id,
                        toast = error.message
                    ))
                }
            } finally {
                operations.remove(job)
            }
        }
        operations += job
        job.start()
    }

    suspend fun roleCatalogRequest(action: String, payload: JSONObject): JSONObject {
        val teamId = requireTeam().teamId; val generation = auth.generation
        // Parsing a copy keeps the caller's payload from gaining the teamId field.
        val request = JSONObject(payload.toString()).put("teamId", teamId)
        val response = api.call("schedule", action, request)
        // A response that arrives after a session or team change is dropped rather than applied to
        // the new team.
        if (generation != auth.generation || state.currentTeam?.teamId != teamId) {
            throw CancellationException("团队已切换")
        }
        return response
    }

    fun loadCategories() = launch {
        val response = api.call("schedule", "getCategories", JSONObject().put("teamId", requireTeam().teamId))
        setState(state.copy(categories = response.optJSONArray("categories").objects().map { it.category() }))
    }

    fun loadMembers() = launch {
        val response = api.call("team", "getTeamMembers", JSONObject().put("teamId", requireTeam().teamId))
        setState(state.copy(
            screen = Screen.Members,
            members = response.optJSONArray("members").objects().map {
                TeamMember(
                    it.string("memberKey"),
                    it.string("nickname"),
                    it.string("avatarFileId"),
                    // Unknown role names fall back to a plain member.
                    runCatching { TeamRole.valueOf(it.string("role")) }.getOrDefault(TeamRole.member),
                    it.bool("isSelf"),
                    it.string("joinedAt")
                )
            }
        ))
    }
}

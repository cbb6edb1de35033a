package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.team
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.ui.ScheduleCalendarLayout
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class AppState(
    application: Application,
    private val auth: CloudBaseClient = CloudBaseClient(application),
    private val api: BusinessApi = BusinessApi(auth)
) : AndroidViewModel(application) {
    private var deviceSequence = 0L
    private var recoverySequence = 0L
    private var inboxSequence = 0L
    private var noticeSequence = 0L
    private var notificationDeviceId: String? = null
    private var onNotificationSessionCleared: (() -> Unit)? = null
    private var queuedPushToken: String? = null
    private var signingOut = false

    fun updateNickname(nickname: String) = launch {
        val before = state
        val response = api.call("auth", "updateNickname", JSONObject().put("nickname", nickname))
        setState(before.copy(session = parseSession(response)))
    }

    fun signOut() {
        if (signingOut) return
        val deviceId = notificationDeviceId
        if (deviceId == null) {
            finishSignOut()
            return
        }
        signingOut = true
        // The signingOut flag is set before launching, so taps during the request are ignored
        // until finishSignOut clears it.
        viewModelScope.launch {
            try {
                // Waits at most 3 seconds for the server, so a slow network cannot hold up local
                // sign-out.
                withTimeoutOrNull(3_000) {
                    sendSignOut(deviceId)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the scope can still cancel; finally still runs the
                // local sign-out.
                throw cause
            } catch (error: Exception) {
                // Local sign-out proceeds regardless of the request outcome.
            } finally {
                finishSignOut()
            }
        }
    }

    private fun finishSignOut() {
        onNotificationSessionCleared?.invoke()
        // Bumping these counters makes any in-flight work that captured an earlier value treat its
        // result as stale.
        deviceSequence += 1
        noticeSequence += 1
        inboxSequence += 1
        notificationDeviceId = null
        queuedPushToken = null
        auth.signOut()
        cancelAccountWork()
        setState(UiState(screen = Screen.Guest))
        signingOut = false
    }

    fun loadTeams() = accountLaunch {
        // loadTeams and loadCurrentTeam share recoverySequence, so only the newest of their
        // responses is applied.
        val sequence = ++recoverySequence
        val requestedScreen = state.screen
        val response = api.call("team", "getMyTeams") as JSONObject
        if (sequence != recoverySequence) return@accountLaunch
        val teams = response.optJSONArray("teams").objects().map { it.team() }
        // The screen moves to Teams only if the user has not navigated away while the request was
        // pending.
        setState(state.copy(teams = teams, currentTeam = teams.firstOrNull { it.isCurrent }, teamsLoaded = true, screen = if (state.screen == requestedScreen) Screen.Teams else state.screen))
    }

    fun loadCurrentTeam() = accountLaunch {
        val sequence = ++recoverySequence
        val requestedScreen = state.screen
        val response = api.call("team", "getCurrentTeam") as JSONObject
        if (sequence != recoverySequence) return@accountLaunch
        val team = response.optJSONObject("team")?.team()
        // With no current team the user lands on Teams; otherwise on Home, followed by a schedule
        // load.
        setState(state.copy(currentTeam = team, teams = response.optJSONArray("teams").objects().map { it.team() }, teamsLoaded = true, screen = if (state.screen == requestedScreen) if (team == null) Screen.Teams else Screen.Home else state.screen))
        if (team != null) loadMonthSchedules()
    }

    fun createTeam(name: String) = teamMutation("createTeam", JSONObject().put("name", name))

    fun selectTeam(id: String) = teamMutation("selectTeam", JSONObject().put("teamId", id))

    fun renameTeam(name: String): Unit? {
        // Returns null without sending anything when no team is selected.
        val current = state.currentTeam ?: return null
        teamMutation("updateTeamName", JSONObject().put("teamId", current.teamId).put("name", name))
        return Unit
    }

    private fun teamMutation(action: String, body: JSONObject) = launch {
        val response = api.call("team", action, body) as JSONObject
        // A response without a team aborts the coroutine before any state is changed.
        val team = response.optJSONObject("team")?.team() ?: throw IllegalStateException("服务器返回了无法识别的数据")
        setState(state.copy(currentTeam = team, screen = Screen.Home))
        loadMonthSchedules()
    }

    internal fun visibleMonth(): String {
        // A calendar belonging to another team falls back to the current month.
        if (state.calendarTeamId != state.currentTeam?.teamId) {
            return YearMonth.from(ScheduleCalendarLayout.today()).toString()
        }
        if (state.screen == Screen.ScheduleList) return state.listMonth.toString()
        return state.homeMonth.toString()
    }

    fun selectCalendarDay(day: LocalDate) {
        setState(state.copy(selectedDay = day))
    }
}

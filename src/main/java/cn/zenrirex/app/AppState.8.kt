package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.core.TeamSummary
import cn.zenrirex.app.core.team
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import java.time.LocalDate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Team invitations, team membership actions, schedule category changes and the schedule form state.
class AppState(application: Application) : AndroidViewModel(application) {
    private val auth = CloudBaseClient(application)
    private val api = BusinessApi(auth)
    private val operations = mutableSetOf<Job>()
    private var formSequence = 0L
    private var invitationSequence = 0L
    private var formRequestBody: String? = null
    private var formRequestId: String? = null
    private var formOrigin: Screen = Screen.Home

    fun continueInvitation() {
        val token = state.pendingToken ?: return
        if (state.invitationBusy) return
        if (state.session?.status != AuthStatus.AUTHENTICATED) {
            // The flag keeps the pending token's purpose across the login screen.
            state = state.copy(screen = Screen.Login, invitationLoginRequired = true)
            return
        }
        // Without loaded invitation details this tap only fetches them, and a later tap performs
        // the join.
        if (state.pendingInvitation == null) {
            refreshPendingInvitation()
            return
        }
        invitationOperation { isCurrent ->
            val response = api.call("team", "acceptInvitation", JSONObject().put("token", token)) as JSONObject
            val joinedTeam = response.optJSONObject("team")?.let(::team)
                ?: throw IllegalStateException("服务器返回了无法识别的数据")
            // A result that arrives after a newer invitation action, a sign-in change or a team
            // switch is dropped instead of overwriting newer state.
            if (isCurrent()) {
                completeInvitationJoin(joinedTeam)
            }
        }
    }

    private fun completeInvitationJoin(team: TeamSummary) {
        // Bumping the sequence makes the running operation's check fail, so its finally block
        // leaves invitationBusy alone; this copy clears the flag itself.
        invitationSequence += 1
        state = state.copy(
            pendingToken = null,
            pendingEmail = null,
            pendingInvitation = null,
            currentTeam = team,
            screen = Screen.Home,
            invitationBusy = false,
            invitationError = null,
            invitationLoginRequired = false,
            invitationStatus = null,
        )
        loadMonthSchedules()
    }

    private fun invitationOperation(block: suspend (() -> Boolean) -> Unit) {
        if (state.invitationBusy) return
        invitationSequence += 1
        val generation = invitationSequence
        val credentialGeneration = auth.generation
        val expectedPreviousTeamId = state.currentTeam?.teamId
        // The operation stays valid only while no newer invitation action, sign-in change or team switch happened.
        fun current() = invitationSequence == generation && auth.generation == credentialGeneration &&
            state.currentTeam?.teamId == expectedPreviousTeamId
        state = state.copy(invitationBusy = true, invitationError = null)
        // The job starts lazily so it is assigned and registered in operations before its body
        // runs; the finally block can then always find and remove it.
        lateinit var job: Job
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block { current() }
            } catch (error: SecurityException) {
                if (current()) {
                    state = state.copy(
                        screen = Screen.Login,
                        testMessage = error.message ?: "请重新登录后重试",
                        invitationStatus = null,
                        invitationError = null,
                    )
                }
            } catch (error: Exception) {
                if (current()) {
                    state = state.copy(invitationError = error.message ?: "操作失败，请稍后重试")
                }
            } finally {
                operations.remove(job)
                // Only the current operation clears the busy flag; a stale one leaves it to
                // whichever action replaced it.
                if (current()) {
                    state = state.copy(invitationBusy = false)
                }
            }
        }
        operations.add(job)
        job.start()
    }

    fun removeMember(key: String) = launch { api.call("team", "removeMember", JSONObject().put("teamId", requireTeam().teamId).put("memberKey", key)); loadMembers() }
    fun leaveTeam() = launch { api.call("team", "leaveTeam", JSONObject().put("teamId", requireTeam().teamId)); loadTeams() }
    fun dissolveTeam() = launch { api.call("team", "dissolveTeam", JSONObject().put("teamId", requireTeam().teamId)); loadTeams() }
    fun createCategory(name: String, color: String) = categoryMutation("createCategory", null, name, color)
    fun updateCategory(id: String, name: String, color: String) = categoryMutation("updateCategory", id, name, color)
    fun deleteCategory(id: String) = launch { api.call("schedule", "deleteCategory", JSONObject().put("teamId", requireTeam().teamId).put("categoryId", id)); loadCategories() }

    private fun categoryMutation(action: String, id: String?, name: String, color: String) = launch { val body = JSONObject().put("teamId", requireTeam().teamId).put("name", name).put("color", color); id?.let { body.put("categoryId", it) }; api.call("schedule", action, body); loadCategories() }
    /**
     * The form returns to ScheduleList only when opened from it; every other screen falls back to
     * Home.
     */
    fun openScheduleForm(date: LocalDate) { formOrigin = if (state.screen == Screen.ScheduleList) Screen.ScheduleList else Screen.Home; navigate(Screen.ScheduleForm(date = date)) }
    /**
     * Bumping formSequence invalidates replies to earlier form submissions, and clearing the
     * stored body and id makes the next submit build a new request.
     */
    fun prepareScheduleForm() { formSequence += 1; formRequestBody = null; formRequestId = null; state = state.copy(formSubmitting = false, formError = null) }
    /**
     * Closing is ignored while a submit is in flight.
     */
    fun closeScheduleForm() { if (!state.formSubmitting) { formSequence += 1; when (state.screen) { Screen.NotificationDetail -> notificationBack(); is Screen.ScheduleDetail -> calendarBack(); else -> navigate(formOrigin) } } }
}

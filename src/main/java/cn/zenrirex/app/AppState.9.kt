package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.AuthSession
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.core.schedule
import cn.zenrirex.app.core.string
import cn.zenrirex.app.core.user
import cn.zenrirex.app.network.ApiException
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState @JvmOverloads constructor(
    application: Application,
    private val auth: CloudBaseClient = CloudBaseClient(),
    private val api: BusinessApi = BusinessApi(auth),
) : AndroidViewModel(application) {
    private var formRequestBody: String? = null
    private var formRequestId: String? = null
    private var formSequence = 0L
    private var onNotificationSessionReady: (() -> Unit)? = null
    private val operations = mutableSetOf<Job>()

    suspend fun loadScheduleForm(id: String): Schedule {
        val teamId = requireTeam().teamId
        val generation = auth.generation
        val openedScreen = state.screen
        val data = api.call("schedule", "getSchedule", JSONObject().put("teamId", teamId).put("scheduleId", id))
        // The response is dropped if the session, team or screen changed while waiting; throwing
        // cancellation keeps it from being reported as an error.
        if (generation != auth.generation || state.currentTeam?.teamId != teamId || state.screen != openedScreen) throw CancellationException("页面已切换")
        return data.getJSONObject("schedule").schedule()
    }

    fun saveSchedule(body: JSONObject) {
        if (state.formSubmitting) return
        val serialized = body.toString()
        // The same body keeps its request id so a retried save is not applied twice.
        if (formRequestBody != serialized) {
            formRequestBody = serialized
            // A dashless UUID is 32 hex characters.
            formRequestId = UUID.randomUUID().toString().replace("-", "")
        }
        // Parsing the serialized text gives a new object, so adding requestId and teamId leaves
        // the caller's body unchanged.
        submitScheduleForm("saveSchedule", JSONObject(serialized).put("requestId", formRequestId))
    }

    fun deleteSchedule(id: String) {
        if (state.formSubmitting) return
        submitScheduleForm("deleteSchedule", JSONObject().put("scheduleId", id))
    }

    private fun submitScheduleForm(functionName: String, data: JSONObject) {
        // On the notification detail screen the team comes from the notification target, not the
        // current team.
        val teamId = (if (state.screen == Screen.NotificationDetail) state.notifications.target?.teamId else state.currentTeam?.teamId) ?: return
        val generation = auth.generation
        val sequence = formSequence
        val openedScreen = state.screen
        if (openedScreen !is Screen.ScheduleForm &&
            openedScreen !is Screen.ScheduleDetail &&
            openedScreen != Screen.NotificationDetail
        ) return
        // A result is applied only if the session generation, form sequence, team and screen are
        // all unchanged since submission.
        fun stillVisible() =
            generation == auth.generation && sequence == formSequence &&
                (if (openedScreen == Screen.NotificationDetail) state.notifications.target?.teamId else state.currentTeam?.teamId) == teamId &&
                state.screen == openedScreen
        state = state.copy(formSubmitting = true, formError = null)
        lateinit var job: Job
        // Started lazily so `job` is assigned before the body can run; the finally block removes
        // `job` and would otherwise read an unset lateinit.
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                api.call("schedule", functionName, data.put("teamId", teamId))
                if (stillVisible()) {
                    state = state.copy(formSubmitting = false)
                    closeScheduleForm()
                    loadMonthSchedules()
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of appearing as a form error.
                throw error
            } catch (error: Exception) {
                if (stillVisible()) {
                    if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") expireAccount()
                    else state = state.copy(formError = error.message ?: "保存失败，请重试")
                }
            } finally {
                operations.remove(job)
                if (stillVisible()) state = state.copy(formSubmitting = false)
            }
        }
        // Registered before start, so the removal in finally always comes after the add.
        operations.add(job)
        job.start()
    }

    fun applySession(session: AuthSession) {
        state = state.copy(
            screen = when (session.status) {
                AuthStatus.SIGNED_OUT -> Screen.Guest
                AuthStatus.PROFILE_REQUIRED -> Screen.Profile
                AuthStatus.AUTHENTICATED -> if (state.pendingToken != null) Screen.InvitationLanding else Screen.Teams
            },
            user = session,
        )
        if (session.status == AuthStatus.AUTHENTICATED) {
            onNotificationSessionReady?.invoke()
            // A pending notification takes priority over loading the team; a pending invitation
            // skips it.
            if (state.notifications.pendingId != null) resumeNotification()
            else if (state.pendingToken == null) loadCurrentTeam()
        }
    }

    fun parseSession(data: JSONObject) = AuthSession(
        status = runCatching { AuthStatus.valueOf(data.string("status")) }.getOrDefault(AuthStatus.SIGNED_OUT),
        user = data.optJSONObject("user")?.user(),
    )

    private fun requireTeam() = state.currentTeam ?: error("请先选择团队")

    /**
     * ISO date yyyy-MM-dd cut to yyyy-MM.
     */
    private fun currentMonth() = java.time.LocalDate.now().toString().take(7)

    private fun launch(block: suspend () -> Unit) = runOperation(false, block)

    private fun accountLaunch(block: suspend () -> Unit) = runOperation(true, block)

    private fun runOperation(account: Boolean, block: suspend () -> Unit) {
        val generation = auth.generation
        lateinit var job: Job
        // Lazy start for the same reason as in submitScheduleForm: `job` must be set before
        // finally runs.
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
                // A session change during the block counts as cancellation, so no error is shown.
                if (generation != auth.generation) throw CancellationException("登录会话已变更")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") expireAccount()
                else if (generation == auth.generation && state.screen != Screen.Guest)
                    state = state.copy(error = error.message ?: "请求失败，请重试")
            } finally {
                // Account operations clear every loading flag, but only for the session they
                // started in.
                if (account && generation == auth.generation)
                    state = state.copy(submitting = false, formSubmitting = false, remoteLoading = false, updateLoading = false)
                operations.remove(job)
            }
        }
        operations.add(job)
        job.start()
    }
}

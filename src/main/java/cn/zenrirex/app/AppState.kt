package cn.zenrirex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.notifications.NotificationLink
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AppState(
    application: Application,
    internal val auth: CloudBaseClient = CloudBaseClient(application),
    internal val api: BusinessApi = BusinessApi(auth)
) : AndroidViewModel(application) {
    var state by mutableStateOf(UiState())
        internal set

    private var notificationDeviceId: String? = null
    private var recoverySequence = 0L
    internal var noticeSequence = 0L
    private var inboxSequence = 0L
    internal var calendarSequence = 0L
    private var formSequence = 0L
    private var deviceSequence = 0L
    internal var invitationSequence = 0L
    private var queuedPushToken: String? = null
    internal var activeAccountOperations = 0
    internal var activeOperations = 0
    internal var calendarJob: Job? = null
    private var formRequestBody: String? = null
    private var formRequestId: String? = null
    private var quickTeamPicker = false
    internal var signingOut = false
    internal val operations: MutableSet<Job> = LinkedHashSet()
    var onNotificationSessionReady: (() -> Unit)? = null
    var onNotificationSessionCleared: (() -> Unit)? = null
    var onNotificationDeviceRegistered: ((String) -> Unit)? = null
    val notificationAccountGeneration: Long get() = auth.generation

    private var noticeReturn: Screen = Screen.PersonalCenter
    private var scanReturn: Screen = Screen.Guest
    private var invitationReturn: Screen = Screen.TeamManagement
    private var personalReturn: Screen = Screen.Teams
    private var teamPickerReturn: Screen = Screen.Home
    private val invitationPages: Set<Screen> = setOf(
        Screen.Invitation, Screen.InvitationMethods, Screen.InvitationCode, Screen.InvitationShare
    )
    private var legalReturn: Screen = Screen.Guest
    private var calendarOrigin: Screen = Screen.Home
    private var formOrigin: Screen = Screen.Home

    init {
        // Business calls are scoped to whichever team is currently selected.
        api.currentTeamId = { state.currentTeam?.teamId }
    }

    fun restoreNotificationDevice(id: String?) {
        // An id that fails validation is stored as null, never kept.
        notificationDeviceId = id?.takeIf(NotificationLink::validId)
    }

    fun setPushMessage(message: String) {
        state = state.copy(notifications = state.notifications.copy(message = message))
    }

    fun registerPushDevice(token: String) {
        val session = state.session
        if (session?.status != AuthStatus.AUTHENTICATED || signingOut) return
        // Only the latest token waits. A second token arriving during one registration replaces
        // the first queued one.
        if (state.notifications.registering) {
            queuedPushToken = token
            return
        }
        val generation = notificationAccountGeneration
        // Incrementing the ticket makes any earlier attempt stale.
        val ticket = ++deviceSequence
        state = state.copy(notifications = state.notifications.copy(
            message = "正在连接App通知服务…", registering = true
        ))
        viewModelScope.launch {
            // Results are only applied while the account and the registration attempt are still current.
            try {
                val result = api.call("schedule", "registerNotificationDevice", JSONObject()
                    .put("provider", "huawei").put("environment", "production").put("token", token)) as JSONObject
                // Apply the result only if no account switch, newer attempt or sign-out has
                // happened since launch, so a late reply never overwrites another account's device
                // id.
                if (generation == notificationAccountGeneration && ticket == deviceSequence && !signingOut) {
                    val oldId = notificationDeviceId
                    notificationDeviceId = result.getString("deviceId")
                    onNotificationDeviceRegistered?.invoke(notificationDeviceId!!)
                    setPushMessage("已允许接收App通知。")
                    // The old device is dropped only after the new id is stored. Failures there
                    // are ignored because the new registration already succeeded.
                    if (oldId != null && oldId != notificationDeviceId) {
                        try { api.call("schedule", "unregisterNotificationDevice", JSONObject().put("deviceId", oldId)) }
                        catch (error: CancellationException) { throw error }
                        catch (_: Exception) {}
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops when the scope is
                // cancelled, rather than being reported as a failed registration.
                throw error
            } catch (_: Exception) {
                if (generation == notificationAccountGeneration && ticket == deviceSequence) {
                    setPushMessage("推送设备登记未完成，请在消息中心重试。")
                }
            } finally {
                // Only the current attempt clears the flag and drains the queue. A stale attempt
                // leaves both to whichever attempt advanced deviceSequence.
                if (generation == notificationAccountGeneration && ticket == deviceSequence) {
                    state = state.copy(notifications = state.notifications.copy(registering = false))
                    val nextToken = queuedPushToken
                    queuedPushToken = null
                    // A token that arrived mid-registration is sent once afterwards, unless it
                    // equals the token just sent or sign-out began.
                    if (nextToken != null && nextToken != token && !signingOut) registerPushDevice(nextToken)
                }
            }
        }
    }

}

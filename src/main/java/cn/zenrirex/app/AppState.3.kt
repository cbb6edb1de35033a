package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.core.InvitationDetail
import cn.zenrirex.app.core.string
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.notifications.NotificationState
import cn.zenrirex.app.scan.ScanAction
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AppState(application: Application) : AndroidViewModel(application) {
    private val auth: CloudBaseClient
    private val api: BusinessApi
    private var recoverySequence = 0L
    private var invitationSequence = 0L
    private var deviceSequence = 0L
    private val operations = mutableSetOf<Job>()
    private var activeOperations = 0
    private var activeAccountOperations = 0
    private var scanReturn: Screen = Screen.Guest
    private var invitationReturn: Screen = Screen.Guest
    private var personalReturn: Screen = Screen.Home
    private var teamPickerReturn: Screen = Screen.Teams
    private var quickTeamPicker = false
    private val invitationPages = setOf(
        Screen.Invitation,
        Screen.InvitationMethods,
        Screen.InvitationCode,
        Screen.InvitationShare
    )
    private var legalReturn: Screen = Screen.Guest
    private var notificationDeviceId: String? = null
    private var queuedPushToken: String? = null
    private var onNotificationSessionCleared: (() -> Unit)? = null
    suspend fun notificationRoleRequest(action: String, payload: JSONObject): JSONObject {
        // A missing target is reported as cancellation, the same as a stale response.
        val target = state.notifications.target ?: throw CancellationException("页面已切换")
        // Captured before the call so a sign-in or sign-out during the request can be detected.
        val generation = auth.generation
        // Copies the payload so adding teamId never changes the caller's object.
        val body = JSONObject(payload.toString()).put("teamId", target.teamId)
        val value = api.call("schedule", action, body) as JSONObject
        // 等待期间账号或通知目标已变化时丢弃响应。
        if (generation != auth.generation || target != state.notifications.target) throw CancellationException("页面已切换")
        return value
    }
    private fun resumeNotification() {
        val session = state.session
        if (session?.status == AuthStatus.AUTHENTICATED) {
            state.notifications.pendingId?.let { openNotification(it) }
        }
    }

    fun navigate(screen: Screen) {
        // Remembers where Terms or Privacy was opened from.
        if (screen == Screen.Terms || screen == Screen.Privacy) legalReturn = state.screen
        // Subpages of the personal center keep the earlier return screen, so back from it skips
        // them.
        if (screen == Screen.PersonalCenter && state.screen != Screen.PasswordSettings && state.screen != Screen.Terms && state.screen != Screen.Privacy) personalReturn = state.screen
        // 离开邀请相关路由会使晚到的结果失效。
        if (screen !in invitationPages && screen != Screen.InvitationLanding && screen != Screen.JoinByCode && screen != Screen.Login && screen != Screen.Profile) {
            invitationSequence += 1
            state = state.copy(pendingToken = null, pendingInvitation = null, invitationBusy = false, invitationAccount = null, pendingAutoJoin = false)
        }
        state = state.copy(screen = screen, message = null)
    }
    fun accountBack() {
        if (state.screen == Screen.Login) {
            // State is still Login here, so the back target below is chosen from the Login branch.
            auth.beginLogin()
            cancelAccountWork()
            state = state.copy(
                notifications = NotificationState()
            )
        }
        navigate(
            when (state.screen) {
                Screen.Terms, Screen.Privacy -> legalReturn
                Screen.PasswordSettings -> Screen.PersonalCenter
                // A pending invitation brings the user back to its landing page instead of Guest.
                Screen.Login -> if (state.pendingToken != null) Screen.InvitationLanding else Screen.Guest
                Screen.PersonalCenter -> personalReturn
                else -> Screen.Guest
            }
        )
    }
    private fun cancelAccountWork() {
        // Bumping the sequence makes in-flight recovery results stale.
        recoverySequence += 1
        // Cancels from a snapshot so the loop is unaffected by any change the cancellations make
        // to the set.
        operations.toList().forEach(Job::cancel)
        operations.clear()
        // Counters restart at zero because every tracked job was just dropped.
        activeOperations = 0
        activeAccountOperations = 0
    }
    private fun expireAccount() {
        // Read before the state is replaced so a pending invitation and notification survive
        // re-login.
        val pendingToken = state.pendingToken
        val invitation = state.pendingInvitation
        onNotificationSessionCleared?.invoke()
        // Invalidates any device registration still in progress.
        deviceSequence += 1
        notificationDeviceId = null
        queuedPushToken = null
        auth.signOut()
        cancelAccountWork()
        state = UiState(
            screen = Screen.Login,
            message = "登录状态已失效，请重新登录",
            pendingToken = pendingToken,
            pendingInvitation = invitation,
            notifications = NotificationState(pendingId = state.notifications.pendingId)
        )
    }
    fun dismissMessage() { state = state.copy(message = null) }
    fun openScanner() {
        scanReturn = state.screen
        navigate(Screen.Scan)
    }
    fun closeScanner() { navigate(scanReturn) }
    fun openTeamSwitcher() {
        teamPickerReturn = state.screen
        quickTeamPicker = true
        navigate(Screen.Teams)
        loadTeams()
    }
    fun closeTeamSwitcher() {
        quickTeamPicker = false
        navigate(teamPickerReturn)
    }
    /**
     * The quick flag counts only while the team list is showing.
     */
    fun isQuickTeamSwitcher() = quickTeamPicker && state.screen == Screen.Teams
    fun invitationBack() {
        when (state.screen) {
            Screen.InvitationCode, Screen.InvitationShare -> navigate(Screen.InvitationMethods)
            Screen.InvitationMethods -> navigate(Screen.Invitation)
            Screen.Invitation -> navigate(invitationReturn)
            Screen.InvitationLanding -> {
                invitationSequence += 1
                navigate(
                    when {
                        state.currentTeam != null -> Screen.Home
                        state.session?.status == AuthStatus.AUTHENTICATED -> Screen.Teams
                        else -> Screen.Guest
                    }
                )
            }
            Screen.JoinByCode -> {
                invitationSequence += 1
                navigate(Screen.Teams)
            }
            else -> navigate(Screen.Home)
        }
    }
    fun handleScannedCode(content: String): Boolean {
        val action = ScanAction.parse(content)
        // Other scan content is left for the caller to handle.
        if (action !is ScanAction.TeamInvitation) return false
        handleInvitation(action.token, true)
        return true
    }
    fun handleInvitation(token: String?, scanned: Boolean = false) {
        // Only a 64-character lowercase hex token is accepted; null or any other text is ignored.
        if (token?.matches(Regex("^[a-f0-9]{64}$")) != true) return
        // 同一邀请正在处理时忽略重复请求。
        if (state.pendingToken == token && state.invitationBusy) return
        invitationSequence += 1
        // Auto-join is enabled only for tokens that came from a scanned code.
        state = state.copy(screen = Screen.InvitationLanding, pendingToken = token, pendingInvitation = null, invitationBusy = false, invitationAccount = null, pendingAutoJoin = scanned)
        refreshPendingInvitation()
    }
    fun refreshPendingInvitation() {
        val token = state.pendingToken
            ?: return
        // Without consent or an authenticated session the token stays pending and is loaded after
        // login.
        if (!auth.hasPrivacyConsent || state.session?.status != AuthStatus.AUTHENTICATED || state.invitationBusy) return
        invitationOperation { guard ->
            val body = api.call("team", "getInvitation", JSONObject().put("token", token)) as JSONObject
            // A newer invitation request or navigation away has superseded this result.
            if (!guard()) return@invitationOperation
            state = state.copy(pendingInvitation = body.invitationDetail(), invitationBusy = false)
            if (state.pendingAutoJoin) continueInvitation()
        }
    }
    private fun JSONObject.invitationDetail() = InvitationDetail(
        teamName = string("teamName"),
        inviterNickname = string("inviterNickname"),
        maxUses = optInt("maxUses", 5),
        remainingUses = optInt("remainingUses", 5)
    )
    fun bootstrap() {
        accountLaunch {
            // With no consent or access token, no session request is made.
            if (!auth.hasPrivacyConsent || auth.validAccessToken() == null) {
                state = state.copy(
                    screen = if (state.notifications.pendingId != null) Screen.Login else if (state.pendingToken == null) Screen.Guest else Screen.InvitationLanding
                )
                return@accountLaunch
            }
            val session = api.call("auth", "getSession") as JSONObject
            applySession(session.parseSession())
            if (state.pendingToken != null && state.session?.status == AuthStatus.AUTHENTICATED) {
                state = state.copy(screen = Screen.InvitationLanding)
                refreshPendingInvitation()
            }
        }
    }
}

/*
 * Holds the app's whole screen state as one Compose-observable UiState and turns UI actions into
 * coroutines that call the cloud client and the business API. Every update replaces `state` with a
 * modified copy. Before async work applies its result, it re-checks a snapshot of
 * `auth.generation` and the matching per-feature sequence counter. Bumping a counter therefore
 * invalidates any work still in flight. Launched jobs are kept in `operations`, so sign-in and
 * sign-out can cancel them together. Navigation goes through `navigate`, and several return-screen
 * fields record where each back action should lead. The usual start order is bootstrap, then
 * applySession, then loadCurrentTeam, then loadMonthSchedules.
 */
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
import cn.zenrirex.app.core.AccountingSummary
import cn.zenrirex.app.core.AuthSession
import cn.zenrirex.app.core.InvitationDetail
import cn.zenrirex.app.core.Schedule
import cn.zenrirex.app.core.TeamInvitation
import cn.zenrirex.app.core.TeamLog
import cn.zenrirex.app.core.TeamMember
import cn.zenrirex.app.core.TeamRole
import cn.zenrirex.app.core.TeamSummary
import cn.zenrirex.app.core.bool
import cn.zenrirex.app.core.category
import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.schedule
import cn.zenrirex.app.core.string
import cn.zenrirex.app.core.team
import cn.zenrirex.app.core.user
import cn.zenrirex.app.network.ApiException
import cn.zenrirex.app.notifications.NotificationState
import cn.zenrirex.app.notifications.ReminderNotice
import cn.zenrirex.app.scan.ScanAction
import cn.zenrirex.app.ui.ScheduleCalendarLayout
import cn.zenrirex.app.ui.ScheduleCardAction
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

class AppState @JvmOverloads constructor(
    application: Application,
    internal val auth: CloudBaseClient = CloudBaseClient(application),
    internal val api: BusinessApi = BusinessApi(auth)
) : AndroidViewModel(application) {
    /**
     * Only this class can assign `state`. Readers always see a whole UiState, never one that is
     * half updated.
     */
    var state by mutableStateOf(UiState())
        internal set

    /**
     * Server-issued id of this device's push registration. signOut uses it to unregister, and
     * sign-out or expiry clears it.
     */
    private var notificationDeviceId: String? = null
    /**
     * Bumped by each team-list load and by cancelAccountWork. A team response whose captured
     * number no longer matches is dropped.
     */
    private var recoverySequence = 0L
    /**
     * Bumped on each notification open and on back. An open that finishes after a newer one leaves
     * the state alone.
     */
    internal var noticeSequence = 0L
    /**
     * Bumped per inbox load and at sign-out, and checked through isCurrentLoad.
     */
    private var inboxSequence = 0L
    /**
     * Bumped per calendar fetch and read by fetchCalendarCurrent to reject late responses.
     */
    internal var calendarSequence = 0L
    /**
     * Bumped when a schedule form is prepared or closed. A save that finishes after that no longer
     * updates the form.
     */
    private var formSequence = 0L
    /**
     * Bumped per push registration and at sign-out or expiry, so a registration still in flight is
     * ignored.
     */
    private var deviceSequence = 0L
    /**
     * Bumped by every invitation action and by leaving the invitation routes, so older invitation
     * results become stale.
     */
    internal var invitationSequence = 0L
    /**
     * Holds only the latest token received while a registration was running. A newer token
     * overwrites an older queued one.
     */
    private var queuedPushToken: String? = null
    /**
     * cancelAccountWork resets this counter and the next one to zero.
     */
    internal var activeAccountOperations = 0
    internal var activeOperations = 0
    /**
     * The single calendar fetch in flight. Starting a new fetch cancels it.
     */
    internal var calendarJob: Job? = null
    /**
     * Serialized body of the last save, kept with formRequestId so that retrying identical content
     * reuses one request id.
     */
    private var formRequestBody: String? = null
    private var formRequestId: String? = null
    /**
     * Marks that the Teams screen was opened as a quick switcher from another screen. Closing it,
     * switching team or joining a team clears the flag.
     */
    private var quickTeamPicker = false
    /**
     * True while the device is being unregistered before local sign-out. During that time, new
     * push registrations are refused and inbox loads count as stale.
     */
    internal var signingOut = false
    /**
     * LinkedHashSet keeps the launch order. cancelAccountWork cancels every job here.
     */
    internal val operations: MutableSet<Job> = LinkedHashSet()
    /**
     * Host callbacks: invoked once a session is authenticated, when the session is cleared, and
     * with the new device id after a registration succeeds.
     */
    var onNotificationSessionReady: (() -> Unit)? = null
    var onNotificationSessionCleared: (() -> Unit)? = null
    var onNotificationDeviceRegistered: ((String) -> Unit)? = null
    /**
     * Exposes the auth generation so callers can tell whether the account changed since they last
     * looked.
     */
    val notificationAccountGeneration: Long get() = auth.generation

    /**
     * Back target from the notification detail: PersonalCenter when the detail was opened from
     * there, otherwise the notification list.
     */
    private var noticeReturn: Screen = Screen.PersonalCenter
    /**
     * Screen to return to when the scanner closes.
     */
    private var scanReturn: Screen = Screen.Guest
    // Screen to go back to when leaving the invitation pages.
    private var invitationReturn: Screen = Screen.TeamManagement
    /**
     * Screen that PersonalCenter goes back to. navigate only records it from screens that are not
     * PersonalCenter's own subpages.
     */
    private var personalReturn: Screen = Screen.Teams
    /**
     * Screen to return to when the quick team switcher closes.
     */
    private var teamPickerReturn: Screen = Screen.Home
    /**
     * The four invitation-generation pages. Moving among them keeps the generated invitation and
     * invitationReturn.
     */
    private val invitationPages: Set<Screen> = setOf(
        Screen.Invitation, Screen.InvitationMethods, Screen.InvitationCode, Screen.InvitationShare
    )
    /**
     * Screen to return to from Terms or Privacy.
     */
    private var legalReturn: Screen = Screen.Guest
    /**
     * Home or ScheduleList, whichever the schedule detail was opened from.
     */
    private var calendarOrigin: Screen = Screen.Home
    /**
     * Home or ScheduleList, whichever the schedule form was opened from.
     */
    private var formOrigin: Screen = Screen.Home

    /**
     * The lambda reads `state` each time it is called, so a later team switch reaches the API
     * without reassigning it.
     */
    init {
        // Business calls are scoped to whichever team is currently selected.
        api.currentTeamId = { state.currentTeam?.teamId }
    }

    private fun setState(value: UiState) { state = value }

    /**
     * An id that fails NotificationLink.validId is stored as null, so a bad stored value is never
     * sent for unregistration.
     */
    fun restoreNotificationDevice(id: String?) {
        notificationDeviceId = id?.takeIf(NotificationLink::validId)
    }

    fun setPushMessage(message: String) {
        state = state.copy(notifications = state.notifications.copy(pushMessage = message))
    }

    /**
     * Registers a push token with the backend. Only one registration runs at a time; a token that
     * arrives meanwhile is queued and replayed afterwards. For example, if token A is in flight
     * and B arrives, B is queued and registered once A finishes. If A arrives again instead, the
     * replay is skipped because the tokens are equal.
     */
    fun registerPushDevice(token: String) {
        val session = state.session
        // Registration needs an authenticated session and is refused while sign-out is under way.
        if (session?.status != AuthStatus.AUTHENTICATED || signingOut) return
        if (state.notifications.registering) {
            queuedPushToken = token
            return
        }
        // The generation and ticket captured here decide whether the result may still be applied
        // when the call returns.
        val generation = notificationAccountGeneration
        val ticket = ++deviceSequence
        state = state.copy(notifications = state.notifications.copy(
            pushMessage = "正在连接App通知服务…", registering = true
        ))
        viewModelScope.launch {
            // Results are only applied while the account and the registration attempt are still current.
            try {
                // A non-object reply fails the cast, and a missing deviceId makes getString throw.
                // Both end in the generic catch, which shows the retry message.
                val result = api.call("schedule", "registerNotificationDevice", JSONObject()
                    .put("provider", "huawei").put("environment", "production").put("token", token)) as JSONObject
                if (generation == notificationAccountGeneration && ticket == deviceSequence && !signingOut) {
                    val oldId = notificationDeviceId
                    // The new id is saved and reported to the host before the old device is
                    // removed, so a failed cleanup never leaves this device without a
                    // registration.
                    notificationDeviceId = result.getString("deviceId")
                    onNotificationDeviceRegistered?.invoke(notificationDeviceId!!)
                    setPushMessage("已允许接收App通知。")
                    // The previous registration is dropped only when the server issued a different
                    // id. Errors from that call are swallowed, while cancellation still
                    // propagates.
                    if (oldId != null && oldId != notificationDeviceId) {
                        try { api.call("schedule", "unregisterNotificationDevice", JSONObject().put("deviceId", oldId)) }
                        catch (error: CancellationException) { throw error }
                        catch (_: Exception) {}
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled instead of
                // being treated as a failed registration.
                throw error
            } catch (_: Exception) {
                if (generation == notificationAccountGeneration && ticket == deviceSequence) {
                    setPushMessage("推送设备登记未完成，请在消息中心重试。")
                }
            } finally {
                // Only the current attempt clears `registering` and drains the queue. A stale
                // attempt leaves both to whatever replaced it.
                if (generation == notificationAccountGeneration && ticket == deviceSequence) {
                    state = state.copy(notifications = state.notifications.copy(registering = false))
                    val nextToken = queuedPushToken
                    queuedPushToken = null
                    if (nextToken != null && nextToken != token && !signingOut) registerPushDevice(nextToken)
                }
            }
        }
    }


    /**
     * Loads the inbox and then the SMS quota. Nothing happens if a load is already running or the
     * user is not authenticated.
     */
    fun loadNotifications() {
        if (state.notifications.loading || state.session?.status != AuthStatus.AUTHENTICATED) return
        val currentEpoch = auth.generation
        // The account generation and this sequence are checked after every suspension via
        // isCurrentLoad.
        val sequence = ++inboxSequence
        state = state.copy(
            notifications = state.notifications.copy(
                loading = true,
                error = null,
            ),
        )
        viewModelScope.launch {
            try {
                val loaded = api.call("schedule", "getNotifications")
                if (!isCurrentLoad(currentEpoch, sequence)) return@launch
                // At most the first 20 notices are kept. A missing array is passed to `objects` as
                // null.
                val notices = objects(loaded.optJSONArray("notices")).take(20).map(ReminderNotice::parse)
                // Notices are shown before the quota request, so the list appears even when the
                // quota call is slow or fails.
                state = state.copy(notifications = state.notifications.copy(notices = notices))
                // A failed quota lookup only hides the quota text.
                val quota: JSONObject? = try {
                    api.call("schedule", "getSmsQuota")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                // Checked again because the quota call suspends, and the account or the load may
                // have changed meanwhile.
                if (!isCurrentLoad(currentEpoch, sequence)) return@launch
                state = state.copy(
                    notifications = state.notifications.copy(
                        quota = quota?.let {
                            // With `professional` true the unlimited text is shown. Otherwise
                            // `remaining` fills the free count, so 37 reads as 37 out of a fixed
                            // 500. A null quota clears the text.
                            if (it.optBoolean("professional")) "专业版不限量" else "免费剩余${it.optInt("remaining")}/500次"
                        },
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure while notices load shows the exception message, or a generic retry
                // text if there is none.
                if (isCurrentLoad(currentEpoch, sequence)) {
                    state = state.copy(
                        notifications = state.notifications.copy(
                            error = error.message ?: "消息加载失败，请重试",
                        ),
                    )
                }
            } finally {
                // Only the current load resets `loading`. A stale one leaves it for the newer
                // load.
                if (isCurrentLoad(currentEpoch, sequence)) {
                    state = state.copy(
                        notifications = state.notifications.copy(
                            loading = false,
                        ),
                    )
                }
            }
        }
    }

    // True while no newer load, sign-in change or sign-out has superseded this load.
    private fun isCurrentLoad(epoch: Long, sequence: Long): Boolean =
        epoch == auth.generation && sequence == inboxSequence && !signingOut

    /**
     * Opens a notification detail by id, optionally with the notice already parsed. Invalid ids
     * are ignored. A signed-out user is sent to Login, and pendingId keeps the id so
     * resumeNotification can reopen it after sign-in.
     */
    fun openNotification(id: String, notice: ReminderNotice? = null) {
        if (!NotificationLink.validId(id)) return
        // The return screen is recorded only when entering the detail. Opening another notice from
        // the detail keeps the original way back.
        if (state.screen != Screen.NotificationDetail) {
            noticeReturn = if (state.screen == Screen.PersonalCenter) Screen.PersonalCenter else Screen.Notifications
        }
        // A new sequence makes any earlier open still in flight stale.
        val sequence = ++noticeSequence
        val currentEpoch = auth.generation
        // Clears every field of the previous detail so nothing from another notice shows while
        // this one loads.
        state = state.copy(
            notifications = state.notifications.copy(
                pendingId = id,
                openError = null,
                selected = notice,
                opening = false,
                target = null,
            ),
        )
        // pendingId stays set while redirecting to Login; the Launch and Profile screens are not
        // redirected.
        if (state.session?.status != AuthStatus.AUTHENTICATED) {
            if (state.screen != Screen.Launch && state.screen != Screen.Profile) state = state.copy(screen = Screen.Login)
            return
        }
        // The detail screen is shown at once. The `opening` flag then covers any fetch.
        state = state.copy(screen = Screen.NotificationDetail)
        // A notice without a schedule id is shown from the data already passed in, so no request
        // is made and `opening` stays false.
        if (notice != null && notice.scheduleId.isEmpty()) return
        state = state.copy(notifications = state.notifications.copy(opening = true))
        viewModelScope.launch {
            try {
                // Hands off to the four-argument overload with the captured epoch and sequence.
                openNotification(notice, id, currentEpoch, sequence)
            } finally {
                // `opening` is cleared only if neither a newer open nor an account change happened
                // meanwhile.
                if (sequence == noticeSequence && currentEpoch == auth.generation) {
                    state = state.copy(notifications = state.notifications.copy(opening = false))
                }
            }
        }
    }

    /**
     * Bumping noticeSequence makes any open still in flight fail its sequence check. All
     * notification detail fields are then cleared.
     */
    fun notificationBack() {
        noticeSequence += 1
        // Called from outside the detail, back always goes to PersonalCenter.
        val target = if (state.screen == Screen.NotificationDetail) noticeReturn else Screen.PersonalCenter
        state = state.copy(
            notifications = state.notifications.copy(
                pendingId = null,
                openError = null,
                selected = null,
                opening = false,
                target = null,
            ),
        )
        navigate(target)
    }

    /**
     * Sends a role-related schedule action for the team of the open notification. With no target,
     * it throws CancellationException so callers treat it as a page change rather than an error.
     */
    suspend fun notificationRoleRequest(action: String, payload: JSONObject): JSONObject {
        val target = state.notifications.target ?: throw CancellationException("页面已切换")
        val generation = auth.generation
        // The payload is copied through its JSON text, so adding teamId does not change the
        // caller's object.
        val body = JSONObject(payload.toString()).put("teamId", target.teamId)
        // A reply that is not a JSON object fails this cast.
        val value = api.call("schedule", action, body) as JSONObject
        // 等待期间账号或通知目标已变化时丢弃响应。
        if (generation != auth.generation || target != state.notifications.target) throw CancellationException("页面已切换")
        return value
    }
    /**
     * Reopens the notification that was waiting for sign-in, if there is one.
     */
    private fun resumeNotification() {
        val session = state.session
        if (session?.status == AuthStatus.AUTHENTICATED) {
            state.notifications.pendingId?.let { openNotification(it) }
        }
    }

    /**
     * Central screen change. It records return targets, drops invitation state when leaving the
     * invitation flow, and clears any message banner on every move.
     */
    fun navigate(screen: Screen) {
        if (screen == Screen.Terms || screen == Screen.Privacy) legalReturn = state.screen
        // Subpages of PersonalCenter are not recorded, so back from PersonalCenter skips them and
        // returns to the screen that opened it.
        if (screen == Screen.PersonalCenter && state.screen != Screen.PasswordSettings && state.screen != Screen.Terms && state.screen != Screen.Privacy && state.screen != Screen.Notifications && state.screen != Screen.NotificationDetail) personalReturn = state.screen
        // 离开邀请相关路由会使晚到的结果失效。
        if (screen !in invitationPages && screen != Screen.InvitationLanding && screen != Screen.JoinByCode && screen != Screen.Login && screen != Screen.Profile) {
            // Login and Profile count as part of the flow, so signing in partway through an
            // invitation keeps the token.
            invitationSequence += 1
            state = state.copy(pendingToken = null, pendingInvitation = null, invitationBusy = false, pendingAutoJoin = false)
        }
        state = state.copy(screen = screen, message = null)
    }
    /**
     * Back from an account screen. Leaving Login also abandons the sign-in, cancels account work
     * and drops all notification state, including any pending id.
     */
    fun accountBack() {
        if (state.screen == Screen.Login) {
            auth.beginLogin()
            cancelAccountWork()
            state = state.copy(
                notifications = NotificationState()
            )
        }
        // The `when` reads the screen as it was before navigate. Login goes back to the invitation
        // landing if a token is pending, otherwise to Guest.
        navigate(
            when (state.screen) {
                Screen.Terms, Screen.Privacy -> legalReturn
                Screen.PasswordSettings -> Screen.PersonalCenter
                Screen.Login -> if (state.pendingToken != null) Screen.InvitationLanding else Screen.Guest
                Screen.PersonalCenter -> personalReturn
                else -> Screen.Guest
            }
        )
    }
    /**
     * Cancels every tracked job and resets the counters. The recoverySequence bump also makes any
     * team load still running stale.
     */
    private fun cancelAccountWork() {
        recoverySequence += 1
        // A copy is iterated, so jobs that remove themselves from `operations` while finishing do
        // not disturb the loop.
        operations.toList().forEach(Job::cancel)
        operations.clear()
        activeOperations = 0
        activeAccountOperations = 0
    }
    /**
     * Handles a session the server reports as expired. It signs out locally but keeps the pending
     * invitation and pending notification id, so both resume after the user signs in again.
     */
    internal fun expireAccount() {
        val pendingToken = state.pendingToken
        val invitation = state.pendingInvitation
        onNotificationSessionCleared?.invoke()
        // Makes any push registration in flight stale before the device id is forgotten.
        deviceSequence += 1
        notificationDeviceId = null
        queuedPushToken = null
        auth.signOut()
        cancelAccountWork()
        // A fresh UiState drops all data of the old account and shows the expiry message on Login.
        state = UiState(
            screen = Screen.Login,
            message = "登录状态已失效，请重新登录",
            pendingToken = pendingToken,
            pendingInvitation = invitation,
            notifications = NotificationState(pendingId = state.notifications.pendingId)
        )
    }
    fun dismissMessage() { state = state.copy(message = null) }
    /**
     * The current screen is saved first, so closeScanner can return to it.
     */
    fun openScanner() {
        scanReturn = state.screen
        navigate(Screen.Scan)
    }
    fun closeScanner() { navigate(scanReturn) }
    /**
     * Opens Teams as a quick switcher and reloads the team list at the same time.
     */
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
     * True only while the Teams screen is showing in quick-switcher mode.
     */
    fun isQuickTeamSwitcher() = quickTeamPicker && state.screen == Screen.Teams
    /**
     * Steps back through the invitation pages: code or share goes to methods, methods to the
     * invitation, and the invitation to the screen it was opened from.
     */
    fun invitationBack() {
        when (state.screen) {
            Screen.InvitationCode, Screen.InvitationShare -> navigate(Screen.InvitationMethods)
            Screen.InvitationMethods -> navigate(Screen.Invitation)
            Screen.Invitation -> navigate(invitationReturn)
            // Leaving the landing drops the pending invitation. The target is Home if a team is
            // selected, Teams if only signed in, and otherwise Guest.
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
    /**
     * Returns false for anything that is not a team invitation, so the caller can handle other
     * codes. Scanned invitations are marked to join automatically.
     */
    fun handleScannedCode(content: String): Boolean {
        val action = ScanAction.parse(content)
        if (action !is ScanAction.TeamInvitation) return false
        handleInvitation(action.token, true)
        return true
    }
    fun handleInvitation(token: String?, scanned: Boolean = false) {
        // The token must be exactly 64 lowercase hex characters. Uppercase or shorter tokens are
        // ignored.
        if (token?.matches(Regex("^[a-f0-9]{64}$")) != true) return
        // 同一邀请正在处理时忽略重复请求。
        if (state.pendingToken == token && state.invitationBusy) return
        // Any earlier invitation work becomes stale before the new token replaces it.
        invitationSequence += 1
        state = state.copy(screen = Screen.InvitationLanding, pendingToken = token, pendingInvitation = null, invitationBusy = false, pendingAutoJoin = scanned)
        refreshPendingInvitation()
    }
    /**
     * Fetches details for the pending invitation token. It needs privacy consent, an authenticated
     * session and no other invitation operation running.
     */
    fun refreshPendingInvitation() {
        val token = state.pendingToken
            ?: return
        if (!auth.hasPrivacyConsent || state.session?.status != AuthStatus.AUTHENTICATED || state.invitationBusy) return
        invitationOperation { guard ->
            val body = api.call("team", "getInvitation", JSONObject().put("token", token)) as JSONObject
            if (!guard()) return@invitationOperation
            // invitationBusy is cleared here before the auto-join, because continueInvitation
            // refuses to start while it is set.
            state = state.copy(pendingInvitation = body.invitationDetail(), invitationBusy = false)
            if (state.pendingAutoJoin) continueInvitation()
        }
    }
    /**
     * maxUses and remainingUses default to 5 when the server leaves them out.
     */
    private fun JSONObject.invitationDetail() = InvitationDetail(
        teamName = string("teamName"),
        inviterNickname = string("inviterNickname"),
        maxUses = optInt("maxUses", 5),
        remainingUses = optInt("remainingUses", 5)
    )
    /**
     * Decides the first screen at start-up. Without privacy consent or a valid access token, no
     * request is made and the screen is chosen locally.
     */
    fun bootstrap() {
        accountLaunch {
            if (!auth.hasPrivacyConsent || auth.validAccessToken() == null) {
                state = state.copy(
                    screen = if (state.notifications.pendingId != null) Screen.Login else if (state.pendingToken == null) Screen.Guest else Screen.InvitationLanding
                )
                return@accountLaunch
            }
            val session = api.call("auth", "getSession") as JSONObject
            applySession(parseSession(session))
            // applySession skips the team load when a token is pending, so the invitation is
            // fetched here instead.
            if (state.pendingToken != null && state.session?.status == AuthStatus.AUTHENTICATED) {
                state = state.copy(screen = Screen.InvitationLanding)
                refreshPendingInvitation()
            }
        }
    }
    fun acceptPrivacyPolicy() { auth.acceptPrivacyPolicy() }

    suspend fun sendCode(phone: String) = auth.sendCode(phone)

    /**
     * Completes a code-based sign-in. beginLogin runs first, so no state from the previous account
     * survives if the new sign-in succeeds.
     */
    suspend fun finishLogin(
        verificationId: String,
        code: String,
        password: String? = null,
        confirmation: String? = null
    ) {
        beginLogin()
        auth.signIn(verificationId, code, password, confirmation)
        finishAuthenticatedLogin()
    }

    /**
     * Same sequence as finishLogin, but signs in with phone and password.
     */
    suspend fun finishPasswordLogin(phone: String, password: String) {
        beginLogin()
        auth.signInWithPassword(phone, password)
        finishAuthenticatedLogin()
    }

    /**
     * Cancels all account work and rebuilds the state from scratch. The pending invitation, its
     * auto-join flag and the pending notification id carry over.
     */
    private fun beginLogin() {
        auth.beginLogin()
        cancelAccountWork()
        // 登录时清空所有账号级别信息，仅保留待处理的邀请与通知
        state = UiState(
            screen = Screen.Login,
            pendingToken = state.pendingToken,
            pendingInvitation = state.pendingInvitation,
            pendingAutoJoin = state.pendingAutoJoin,
            notifications = NotificationState(pendingId = state.notifications.pendingId)
        )
    }

    /**
     * Binds the app identity and then applies the returned session. After applySession shows the
     * invitation landing, the pending invitation's details are fetched.
     */
    private suspend fun finishAuthenticatedLogin() {
        val data = api.call("auth", "bindAppIdentity") as JSONObject
        applySession(parseSession(data))
        if (state.pendingToken != null && state.session?.status == AuthStatus.AUTHENTICATED) {
            refreshPendingInvitation()
        }
    }

    /**
     * The finally clears checkingPassword even when the lookup throws.
     */
    fun checkPassword() = accountLaunch {
        state = state.copy(checkingPassword = true)
        try {
            state = state.copy(passwordConfigured = auth.hasPassword())
        } finally {
            state = state.copy(checkingPassword = false)
        }
    }

    /**
     * An expired session triggers expireAccount. The error is still rethrown, so the caller can
     * stop its own flow.
     */
    suspend fun sendPasswordCode() = try {
        auth.sendPasswordCode()
    } catch (error: ApiException) {
        if (error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        throw error
    }

    suspend fun setPassword(password: String, confirmation: String, code: String) = try {
        auth.setPassword(password, confirmation, code)
        // This runs only after the password is saved; a failure leaves the screen and passwordConfigured
        // unchanged.
        state = state.copy(screen = Screen.PersonalCenter, passwordConfigured = true, message = "登录密码已设置")
    } catch (error: ApiException) {
        if (error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        throw error
    }

    /**
     * Runs CompleteProfileCoroutine inside the generic launch wrapper, passing this AppState.
     */
    fun completeProfile(nickname: String, avatarData: ByteArray? = null) = launch {
        CompleteProfileCoroutine(avatarData, this, nickname)()
    }


    /**
     * The response is parsed with parseSession and applied onto the state captured before the
     * request.
     */
    fun updateNickname(nickname: String) = launch {
        val before = state
        val response = api.call("auth", "updateNickname", JSONObject().put("nickname", nickname))
        setState(before.copy(session = parseSession(response)))
    }

    /**
     * Signs out, unregistering the push device first when one is known. Repeat calls are ignored
     * while sign-out is in progress.
     */
    fun signOut() {
        if (signingOut) return
        val deviceId = notificationDeviceId
        if (deviceId == null) {
            finishSignOut()
            return
        }
        signingOut = true
        viewModelScope.launch {
            try {
                // withTimeoutOrNull returns null after 3 seconds instead of throwing, so a slow
                // server only delays sign-out by that much.
                withTimeoutOrNull(3_000) {
                    unregisterNotificationDevice(deviceId)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                // Local sign-out proceeds regardless of the request outcome.
            } finally {
                // Local sign-out runs in the finally, so it happens after success, failure,
                // timeout or cancellation.
                finishSignOut()
            }
        }
    }

    /**
     * Bumps the device, notice and inbox sequences so late results are dropped, then replaces the
     * state with a bare Guest screen. signingOut is cleared last.
     */
    private fun finishSignOut() {
        onNotificationSessionCleared?.invoke()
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

    /**
     * Loads the user's teams. The current team is the one flagged isCurrent, or null if none is.
     */
    fun loadTeams() = accountLaunch {
        val sequence = ++recoverySequence
        val requestedScreen = state.screen
        val response = api.call("team", "getMyTeams") as JSONObject
        if (sequence != recoverySequence) return@accountLaunch
        val teams = objects(response.optJSONArray("teams")).map { it.team() }
        // The screen switches to Teams only if the user stayed on the screen where the request
        // started.
        setState(state.copy(teams = teams, currentTeam = teams.firstOrNull { it.isCurrent }, teamsLoaded = true, screen = if (state.screen == requestedScreen) Screen.Teams else state.screen))
    }

    /**
     * Loads the selected team together with the team list. If the user did not navigate meanwhile,
     * a null team leads to Teams and a team leads to Home.
     */
    fun loadCurrentTeam() = accountLaunch {
        val sequence = ++recoverySequence
        val requestedScreen = state.screen
        val response = api.call("team", "getCurrentTeam") as JSONObject
        if (sequence != recoverySequence) return@accountLaunch
        val team = response.optJSONObject("team")?.team()
        setState(state.copy(currentTeam = team, teams = objects(response.optJSONArray("teams")).map { it.team() }, teamsLoaded = true, screen = if (state.screen == requestedScreen) if (team == null) Screen.Teams else Screen.Home else state.screen))
        // Only a non-null team starts a calendar load.
        if (team != null) loadMonthSchedules()
    }

    fun createTeam(name: String) = teamMutation("createTeam", JSONObject().put("name", name))

    fun selectTeam(id: String) = teamMutation("selectTeam", JSONObject().put("teamId", id))

    /**
     * Returns null when no team is selected and Unit when the rename was started, so callers can
     * tell the two apart.
     */
    fun renameTeam(name: String): Unit? {
        val current = state.currentTeam ?: return null
        teamMutation("updateTeamName", JSONObject().put("teamId", current.teamId).put("name", name))
        return Unit
    }

    /**
     * Shared path for create, select and rename. The reply must contain a team, otherwise
     * IllegalStateException is thrown. On success it opens Home for that team, ends quick-switcher
     * mode and reloads the calendar.
     */
    private fun teamMutation(action: String, body: JSONObject) = launch {
        val response = api.call("team", action, body) as JSONObject
        val team = response.optJSONObject("team")?.team() ?: throw IllegalStateException("服务器返回了无法识别的数据")
        quickTeamPicker = false
        setState(state.copy(currentTeam = team, screen = Screen.Home))
        loadMonthSchedules()
    }

    /**
     * Month to fetch, as YearMonth text in yyyy-MM form. It is listMonth on ScheduleList and
     * homeMonth elsewhere.
     */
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

    /**
     * The list view only moves listMonth. The home view also moves the selected day, to today if
     * asked, otherwise to day 1 of the month. Both then fetch that month.
     */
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

    /**
     * The origin is remembered so calendarBack returns to the list or the home calendar.
     */
    fun openCalendarSchedule(id: String) {
        calendarOrigin =
            if (state.screen == Screen.ScheduleList) Screen.ScheduleList else Screen.Home
        navigate(Screen.ScheduleDetail(id))
    }

    /**
     * Outside the schedule detail, back always goes Home.
     */
    fun calendarBack() {
        navigate(if (state.screen is Screen.ScheduleDetail) calendarOrigin else Screen.Home)
    }

    /**
     * Fetches schedules without refreshing team data. refreshCalendar passes true for that flag.
     */
    fun loadMonthSchedules(month: String = visibleMonth()) = fetchCalendar(month, false)

    fun refreshCalendar(month: String = visibleMonth()) = fetchCalendar(month, true)

    /**
     * Starts the schedule fetch for one month of the current team. It returns silently if there is
     * no team, no team id, or a month string YearMonth.parse rejects.
     */
    private fun fetchCalendar(month: String, refreshTeam: Boolean) {
        val team = state.currentTeam ?: return
        val teamId = team.teamId ?: return
        val parsedMonth = runCatching { YearMonth.parse(month) }.getOrNull() ?: return
        val generation = auth.generation
        // Each fetch takes a new sequence number. An older request that finishes late fails
        // fetchCalendarCurrent() and leaves state alone.
        val requestId = ++calendarSequence
        // Only one calendar fetch runs at a time. The previous one is cancelled before the state
        // is reset.
        calendarJob?.cancel()
        // On a team change, both months jump to the requested month, the selection moves to today
        // and pending ids are cleared. For the same team and month, the shown schedules stay
        // visible while reloading. For the same team and another month, they are emptied and
        // calendarLoaded becomes false.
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

        // The Ref lets the coroutine see its own Job. LAZY start ensures the job is stored in
        // calendarJob and operations before any of its code runs.
        val job = Ref.ObjectRef<Job>()
        job.element = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                FetchCalendarCoroutine(refreshTeam, this@AppState, teamId, month, job, generation, requestId)()
            } finally {
                // Cleared only if no newer fetch has replaced it.
                if (calendarJob === job.element) calendarJob = null
            }
        }
        operations += job.element
        calendarJob = job.element
        job.element.start()
    }

    /**
     * Runs a card action on a loaded schedule. It ignores unknown ids and schedules with an action
     * already pending. Delete checks canDelete, and every other action checks canEdit.
     */
    fun performScheduleAction(id: String, action: ScheduleCardAction) {
        val team = state.currentTeam ?: return
        val teamId = team.teamId ?: return
        val schedule = state.schedules.firstOrNull { it.scheduleId == id } ?: return
        if (id in state.pendingScheduleIds) return
        val allowed = if (action == ScheduleCardAction.Delete) schedule.canDelete else schedule.canEdit
        if (!allowed) {
            setState(state.copy(message = "无权限操作！"))
            return
        }
        val generation = auth.generation
        // The id stays pending until the action succeeds or fails.
        setState(state.copy(pendingScheduleIds = state.pendingScheduleIds + id))

        val job = Ref.ObjectRef<Job>()
        // LAZY start, for the same reason as in fetchCalendar: the job is tracked before it runs.
        job.element = viewModelScope.launch(start = CoroutineStart.LAZY) {
            performScheduleActionBlock(teamId, id, action, schedule, job, generation)
        }
        operations += job.element
        job.element.start()
    }

    // The result only counts while the session and the team shown in the calendar are unchanged.
    internal fun performScheduleActionCurrent(generation: Long, teamId: String) = auth.generation == generation &&
        state.currentTeam?.teamId == teamId &&
        state.calendarTeamId == teamId

    /**
     * Sends a category-related schedule action for the current team. requireTeam throws when no
     * team is selected. An account or team change during the call ends in CancellationException
     * rather than returning the old team's data.
     */
    suspend fun roleCatalogRequest(action: String, payload: JSONObject): JSONObject {
        val teamId = requireTeam().teamId; val generation = auth.generation
        // The payload is copied before teamId is added, so the caller's object stays unchanged.
        val request = JSONObject(payload.toString()).put("teamId", teamId)
        val response = api.call("schedule", action, request)
        if (generation != auth.generation || state.currentTeam?.teamId != teamId) {
            throw CancellationException("团队已切换")
        }
        return response
    }

    /**
     * Replaces the category list with the server's. A missing array is passed to `objects` as
     * null.
     */
    fun loadCategories() = launch {
        val response = api.call("schedule", "getCategories", JSONObject().put("teamId", requireTeam().teamId))
        setState(state.copy(categories = objects(response.optJSONArray("categories")).map { it.category() }))
    }

    /**
     * Loads the member list and then shows the Members screen.
     */
    fun loadMembers() = launch {
        val response = api.call("team", "getTeamMembers", JSONObject().put("teamId", requireTeam().teamId))
        setState(state.copy(
            screen = Screen.Members,
            members = objects(response.optJSONArray("members")).map {
                // Values are read from the member object in the constructor's positional order.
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

    /**
     * Loads team logs and then shows the Logs screen.
     */
    fun loadLogs() = launch {
        val data = api.call("team", "getTeamLogs", JSONObject().put("teamId", requireTeam().teamId)) as JSONObject
        val logs = objects(data.optJSONArray("logs")).map {
            TeamLog(
                it.string("type"),
                it.string("actorNickname"),
                it.string("targetNickname"),
                it.string("summary"),
                it.string("reasonCode"),
                it.string("createdAt")
            )
        }
        setState(state.copy(screen = Screen.Logs, logs = logs))
    }

    /**
     * Amounts are whole cents as Long. A missing summary object gives zero values and the CNY
     * default currency.
     */
    fun loadAccounting() = launch {
        val data = api.call("schedule", "getAccountingSummary", JSONObject().put("teamId", requireTeam().teamId)) as JSONObject
        val summary = data.optJSONObject("summary") ?: JSONObject()
        setState(
            state.copy(
                screen = Screen.Accounting,
                accounting = AccountingSummary(
                    summary.optLong("incomeCents"),
                    summary.optLong("expenseCents"),
                    summary.optLong("netCents"),
                    summary.optInt("recordCount"),
                    summary.optString("currency", "CNY")
                )
            )
        )
    }

    /**
     * Opens the invitation page and generates an invitation if none is held. With no team it only
     * sets accountError and stays on the current screen.
     */
    fun createInvitation() {
        val team = state.currentTeam?.teamId ?: return setState(
            state.copy(accountError = "请先选择团队，再生成团队邀请二维码。")
        )
        // Repeat taps are ignored while an invitation is being generated.
        if (state.screen == Screen.Invitation && state.invitationBusy) return
        // Entering from outside the invitation pages records the return screen and drops the old
        // invitation. Moving among the pages keeps it, so no second request is made.
        if (state.screen !in invitationPages) {
            invitationReturn = state.screen
            setState(state.copy(invitation = null))
        }
        setState(state.copy(screen = Screen.Invitation))
        if (state.invitation != null) return
        invitationOperation { current ->
            val data = api.call("team", "createInvitation", JSONObject().put("teamId", team)) as JSONObject
            if (current()) {
                setState(
                    state.copy(
                        invitation = TeamInvitation(
                            data.string("token"),
                            data.string("inviteCode"),
                            data.string("teamName"),
                            data.string("inviterNickname"),
                            data.string("expiresAt"),
                            data.optInt("maxUses"),
                            data.optInt("acceptedCount"),
                            data.optInt("remainingUses")
                        )
                    )
                )
            }
        }
    }

    /**
     * Looks up a six-digit invite code. Other input, or any call while an operation is busy, is
     * ignored.
     */
    fun checkInvitationCode(code: String) {
        if (!Regex("^[0-9]{6}$").matches(code) || state.invitationBusy) return
        // The previous result is cleared first, so acceptCode cannot act on a code checked
        // earlier.
        setState(state.copy(invitationCodeDetail = null, checkedInvitationCode = null))
        invitationOperation { current ->
            val data = api.call("team", "getInvitationByCode", JSONObject().put("inviteCode", code)) as JSONObject
            if (current()) {
                setState(
                    state.copy(
                        checkedInvitationCode = code,
                        invitationCodeDetail = data.invitationDetail()
                    )
                )
            }
        }
    }

    /**
     * Accepts only the code that was last checked successfully.
     */
    fun acceptCode(code: String) {
        if (state.checkedInvitationCode != code || state.invitationBusy) return
        invitationOperation { current ->
            val target = api.call("team", "acceptInvitationByCode", JSONObject().put("inviteCode", code)) as JSONObject
            val teamData = target.optJSONObject("team")
            // A reply without a team throws before the guard is checked.
            val joined = teamData?.let(JSONObject::team) ?: error("服务器返回了无法识别的数据")
            if (current()) completeInvitationJoin(joined)
        }
    }


// Team invitations, team membership actions, schedule category changes and the schedule form state.
    fun continueInvitation() {
        val token = state.pendingToken ?: return
        if (state.invitationBusy) return
        if (state.session?.status != AuthStatus.AUTHENTICATED) {
            state = state.copy(screen = Screen.Login)
            return
        }
        if (state.pendingInvitation == null) {
            refreshPendingInvitation()
            return
        }
        invitationOperation { isCurrent ->
            val response = api.call("team", "acceptInvitation", JSONObject().put("token", token)) as JSONObject
            val joinedTeam = response.optJSONObject("team")?.let(JSONObject::team)
                ?: throw IllegalStateException("服务器返回了无法识别的数据")
            if (isCurrent()) {
                completeInvitationJoin(joinedTeam)
            }
        }
    }

    /**
     * Ends the invitation flow: later invitation results become stale, pending data is cleared,
     * the joined team becomes current, and Home loads its calendar.
     */
    private fun completeInvitationJoin(team: TeamSummary) {
        invitationSequence += 1
        quickTeamPicker = false
        state = state.copy(
            pendingToken = null,
            pendingInvitation = null,
            currentTeam = team,
            screen = Screen.Home,
            invitationBusy = false,
            invitationError = null,
        )
        loadMonthSchedules()
    }

    /**
     * Runs one invitation request at a time, using invitationBusy as the lock. The block receives
     * a check function to call before writing its result. The sequence, auth generation and
     * current team id captured here go to the suspend overload.
     */
    private fun invitationOperation(block: suspend (() -> Boolean) -> Unit) {
        if (state.invitationBusy) return
        invitationSequence += 1
        val generation = invitationSequence
        val credentialGeneration = auth.generation
        val expectedPreviousTeamId = state.currentTeam?.teamId.orEmpty()
        state = state.copy(invitationBusy = true, invitationError = null)
        val job = Ref.ObjectRef<Job>()
        job.element = viewModelScope.launch(start = CoroutineStart.LAZY) {
            invitationOperation(block, job, generation, credentialGeneration, expectedPreviousTeamId)
        }
        operations.add(job.element)
        job.element.start()
    }

    // The operation stays valid only while no newer invitation action, sign-in change or team switch happened.
    internal fun invitationOperationCurrent(sequence: Long, epoch: Long, teamId: String) =
        invitationSequence == sequence && auth.generation == epoch && state.currentTeam?.teamId.orEmpty() == teamId

    /**
     * These three team actions reload the relevant list after the call returns: members for
     * removal, teams for leaving or dissolving.
     */
    fun removeMember(key: String) = launch { api.call("team", "removeMember", JSONObject().put("teamId", requireTeam().teamId).put("memberKey", key)); loadMembers() }
    fun leaveTeam() = launch { api.call("team", "leaveTeam", JSONObject().put("teamId", requireTeam().teamId)); loadTeams() }
    fun dissolveTeam() = launch { api.call("team", "dissolveTeam", JSONObject().put("teamId", requireTeam().teamId)); loadTeams() }
    fun createCategory(name: String, color: String) = categoryMutation("createCategory", null, name, color)
    fun updateCategory(id: String, name: String, color: String) = categoryMutation("updateCategory", id, name, color)
    fun deleteCategory(id: String) = launch { api.call("schedule", "deleteCategory", JSONObject().put("teamId", requireTeam().teamId).put("categoryId", id)); loadCategories() }

    /**
     * categoryId is added only for updates, where id is non-null. The category list is reloaded
     * afterwards.
     */
    private fun categoryMutation(action: String, id: String?, name: String, color: String) = launch { val body = JSONObject().put("teamId", requireTeam().teamId).put("name", name).put("color", color); id?.let { body.put("categoryId", it) }; api.call("schedule", action, body); loadCategories() }
    /**
     * Records whether the form came from the list or the home calendar before opening it on the
     * given date.
     */
    fun openScheduleForm(date: LocalDate) { formOrigin = if (state.screen == Screen.ScheduleList) Screen.ScheduleList else Screen.Home; navigate(Screen.ScheduleForm(initialDate = date)) }
    /**
     * Resets the form for a fresh entry. The sequence bump makes earlier submits stale, and
     * clearing the request body means the next save gets a new request id.
     */
    fun prepareScheduleForm() { formSequence += 1; formRequestBody = null; formRequestId = null; state = state.copy(formSubmitting = false, formError = null) }
    /**
     * Ignored while a submit is running. Otherwise it returns to the notification detail's origin,
     * the schedule detail's origin or formOrigin, depending on where the form is shown.
     */
    fun closeScheduleForm() { if (!state.formSubmitting) { formSequence += 1; when (state.screen) { Screen.NotificationDetail -> notificationBack(); is Screen.ScheduleDetail -> calendarBack(); else -> navigate(formOrigin) } } }

    /**
     * Fetches a schedule for editing. It throws CancellationException if the account, team or
     * screen changed during the call, and getJSONObject throws if the reply has no schedule.
     */
    suspend fun loadScheduleForm(id: String): Schedule {
        val teamId = requireTeam().teamId
        val generation = auth.generation
        val openedScreen = state.screen
        val data = api.call("schedule", "getSchedule", JSONObject().put("teamId", teamId).put("scheduleId", id))
        if (generation != auth.generation || state.currentTeam?.teamId != teamId || state.screen != openedScreen) throw CancellationException("页面已切换")
        return data.getJSONObject("schedule").schedule()
    }

    /**
     * Example: saving body X creates a new request id. A retry of the same X reuses it, while
     * editing to Y creates another. The id is a UUID with dashes removed, giving 32 hex
     * characters.
     */
    fun saveSchedule(body: JSONObject) {
        if (state.formSubmitting) return
        val serialized = body.toString()
        // The same body keeps its request id so a retried save is not applied twice.
        if (formRequestBody != serialized) {
            formRequestBody = serialized
            formRequestId = UUID.randomUUID().toString().replace("-", "")
        }
        submitScheduleForm("saveSchedule", JSONObject(serialized).put("requestId", formRequestId))
    }

    fun deleteSchedule(id: String) {
        if (state.formSubmitting) return
        submitScheduleForm("deleteSchedule", JSONObject().put("scheduleId", id))
    }

    /**
     * Sends a save or delete for the open form. The team comes from the notification target on the
     * notification detail and from the current team elsewhere.
     */
    private fun submitScheduleForm(functionName: String, data: JSONObject) {
        val teamId = (if (state.screen == Screen.NotificationDetail) state.notifications.target?.teamId else state.currentTeam?.teamId) ?: return
        val generation = auth.generation
        val sequence = formSequence
        val openedScreen = state.screen
        // Submits are accepted only from the form, the schedule detail or the notification detail.
        if (openedScreen !is Screen.ScheduleForm &&
            openedScreen !is Screen.ScheduleDetail &&
            openedScreen != Screen.NotificationDetail
        ) return
        // Results are applied only while the account, form sequence, team and screen are all
        // unchanged since the submit.
        fun stillVisible() =
            generation == auth.generation && sequence == formSequence &&
                (if (openedScreen == Screen.NotificationDetail) state.notifications.target?.teamId else state.currentTeam?.teamId) == teamId &&
                state.screen == openedScreen
        state = state.copy(formSubmitting = true, formError = null)
        // The job is declared before launch, so its finally can remove itself from operations.
        // LAZY start ensures it is added there first.
        lateinit var job: Job
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // put changes `data` itself and adds the teamId captured above.
                api.call("schedule", functionName, data.put("teamId", teamId))
                if (stillVisible()) {
                    // formSubmitting is cleared before closing, because closeScheduleForm does
                    // nothing while it is set.
                    state = state.copy(formSubmitting = false)
                    closeScheduleForm()
                    loadMonthSchedules()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (stillVisible()) {
                    // An expired session ends the account. Other errors are shown on the form.
                    if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") expireAccount()
                    else state = state.copy(formError = error.message ?: "保存失败，请重试")
                }
            } finally {
                operations.remove(job)
                if (stillVisible()) state = state.copy(formSubmitting = false)
            }
        }
        operations.add(job)
        job.start()
    }

    /**
     * Stores the session and picks the screen from its status. When authenticated, a pending
     * notification is reopened first. Otherwise, with no pending invitation, the current team is
     * loaded.
     */
    fun applySession(session: AuthSession) {
        state = state.copy(
            screen = when (session.status) {
                AuthStatus.SIGNED_OUT -> Screen.Guest
                AuthStatus.PROFILE_REQUIRED -> Screen.Profile
                AuthStatus.AUTHENTICATED -> if (state.pendingToken != null) Screen.InvitationLanding else Screen.Teams
            },
            session = session,
        )
        if (session.status == AuthStatus.AUTHENTICATED) {
            onNotificationSessionReady?.invoke()
            if (state.notifications.pendingId != null) resumeNotification()
            else if (state.pendingToken == null) loadCurrentTeam()
        }
    }

    /**
     * An unknown or missing status becomes SIGNED_OUT, because valueOf throws for names it does
     * not know.
     */
    fun parseSession(data: JSONObject) = AuthSession(
        status = runCatching { AuthStatus.valueOf(data.string("status")) }.getOrDefault(AuthStatus.SIGNED_OUT),
        user = data.optJSONObject("user")?.user(),
    )

    /**
     * Throws IllegalStateException carrying a user-facing message when no team is selected.
     */
    private fun requireTeam() = state.currentTeam ?: error("请先选择团队")

    /**
     * The first seven characters of an ISO date give the year-month, such as yyyy-MM.
     */
    private fun currentMonth() = java.time.LocalDate.now().toString().take(7)

    /**
     * General work. accountLaunch below differs only in the account flag passed to
     * runOperationBlock.
     */
    private fun launch(block: suspend () -> Unit) = runOperation(false, block)

    private fun accountLaunch(block: suspend () -> Unit) = runOperation(true, block)

    /**
     * The auth generation is captured at launch. LAZY start puts the job into operations before
     * its block runs.
     */
    private fun runOperation(account: Boolean, block: suspend () -> Unit) {
        val generation = auth.generation
        val job = Ref.ObjectRef<Job>()
        job.element = viewModelScope.launch(start = CoroutineStart.LAZY) { runOperationBlock(account, block, generation, job) }
        operations.add(job.element)
        job.element.start()
    }

    companion object {
        // A response only counts while the session, this request and the current team are unchanged.
        internal fun fetchCalendarCurrent(epoch: Long, appState: AppState, sequence: Long, teamId: String) = epoch == appState.auth.generation &&
            sequence == appState.calendarSequence &&
            appState.state.currentTeam?.teamId == teamId

        /**
         * Static form that forwards to the instance check, for callers holding an AppState.
         */
        internal fun invitationOperationCurrent(appState: AppState, sequence: Long, epoch: Long, teamId: String) =
            appState.invitationOperationCurrent(sequence, epoch, teamId)
    }
}

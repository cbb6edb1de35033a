package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.core.objects
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.notifications.NotificationLink
import cn.zenrirex.app.notifications.ReminderNotice
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {
    private val auth = CloudBaseClient(CLOUDBASE_ENV_ID, CURRENT_APP_VERSION, CLOUDBASE_PERSISTENCE)
    private val api = BusinessApi(auth)
    private var inboxSequence = 0L
    private var noticeSequence = 0L
    private var noticeReturn: Screen = Screen.PersonalCenter
    private var signingOut = false

    fun loadNotifications() {
        // Skipping while a load runs means at most one request pair is started at a time.
        if (state.notifications.loading || state.session?.status != AuthStatus.AUTHENTICATED) return
        val currentEpoch = auth.generation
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
                // The call suspends, so a sign-in change, sign-out or newer load may have
                // superseded this one by the time it returns; a stale result is dropped.
                if (!isCurrentLoad(currentEpoch, sequence)) return@launch
                // Only the first 20 notices are kept.
                val notices = loaded.optJSONArray("notices").objects().take(20).map(ReminderNotice::parse)
                state = state.copy(notifications = state.notifications.copy(notices = notices))
                // A failed quota lookup only hides the quota text.
                val quota: JSONObject? = try {
                    api.call("schedule", "getSmsQuota")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    null
                }
                if (!isCurrentLoad(currentEpoch, sequence)) return@launch
                state = state.copy(
                    notifications = state.notifications.copy(
                        quotaText = quota?.let {
                            if (it.optBoolean("professional")) "专业版不限量" else "免费剩余${it.optInt("remaining")}/500次"
                        },
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isCurrentLoad(currentEpoch, sequence)) {
                    state = state.copy(
                        notifications = state.notifications.copy(
                            error = error.message ?: "消息加载失败，请重试",
                        ),
                    )
                }
            } finally {
                // Only the current load clears the flag, because a newer load that is still
                // running owns it.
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

    fun openNotification(id: String, notice: ReminderNotice? = null) {
        if (!NotificationLink.validId(id)) return
        // The return screen is set only on entering detail, so opening another notice from detail
        // keeps the first one. Any source other than PersonalCenter returns to Notifications.
        if (state.screen != Screen.NotificationDetail) {
            noticeReturn = if (state.screen == Screen.PersonalCenter) Screen.PersonalCenter else Screen.Notifications
        }
        // Bumping the sequence marks any earlier open as stale.
        val sequence = ++noticeSequence
        val currentEpoch = auth.generation
        state = state.copy(
            notifications = state.notifications.copy(
                openingId = id,
                detailError = null,
                selected = notice,
                opening = false,
                detail = null,
            ),
        )
        // openingId stays set while redirecting to Login; the Launch and Profile screens are not
        // redirected.
        if (state.session?.status != AuthStatus.AUTHENTICATED) {
            if (state.screen != Screen.Launch && state.screen != Screen.Profile) state = state.copy(screen = Screen.Login)
            return
        }
        state = state.copy(screen = Screen.NotificationDetail)
        // A given notice with an empty scheduleId is shown as-is, with no fetch.
        if (notice != null && notice.scheduleId.isEmpty()) return
        state = state.copy(notifications = state.notifications.copy(opening = true))
        viewModelScope.launch {
            try {
                noticeLaunch(sequence, currentEpoch, id, notice)
            } finally {
                if (sequence == noticeSequence && currentEpoch == auth.generation) {
                    state = state.copy(notifications = state.notifications.copy(opening = false))
                }
            }
        }
    }

    fun notificationBack() {
        // Marks an in-flight open as stale, so its finally block leaves the opening flag alone.
        noticeSequence += 1
        val target = if (state.screen == Screen.NotificationDetail) noticeReturn else Screen.PersonalCenter
        state = state.copy(
            notifications = state.notifications.copy(
                openingId = null,
                detailError = null,
                selected = null,
                opening = false,
                detail = null,
            ),
        )
        navigate(target)
    }

}

/*
 * Resolves a tapped reminder notification into a team and schedule target for the notification
 * detail screen. If no notice object is given, the notice list is fetched first and the matching
 * entry is stored as the selection. The schedule for the notice is then requested. Every result or
 * error is applied only while isCurrent holds, so a newer request, a sign-out or leaving the
 * screen discards late work. The finally block clears the opening flag under the same check.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.schedule
import cn.zenrirex.app.network.ApiException
import cn.zenrirex.app.notifications.NotificationTarget
import cn.zenrirex.app.notifications.ReminderNotice
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun AppState.openNotification(notice: ReminderNotice?, id: String, epoch: Long, sequence: Long) {
    try {
        // With no notice passed in, the list is fetched and searched by id; an unknown id leaves
        // selected null.
        var target = notice
        if (target == null) {
            val data = api.call("schedule", "getNotifications") as JSONObject
            val found = objects(data.optJSONArray("notices")).firstOrNull { it.optString("id") == id }
                ?.let { ReminderNotice.parse(it) }
            // Each suspending call is followed by a currency check, because the session, sequence,
            // screen or sign-out state may change while it waits.
            if (!isCurrent(epoch, sequence)) return
            state = state.copy(notifications = state.notifications.copy(selected = found))
            target = found
            // A found notice without a schedule has nothing further to open.
            if (target != null && target.scheduleId.isEmpty()) return
        }
        // An unknown id leaves target null, but the schedule request still goes ahead with that
        // id.
        if (!isCurrent(epoch, sequence)) return
        val data = api.call("schedule", "getNotificationSchedule", JSONObject().put("noticeId", id)) as JSONObject
        if (!isCurrent(epoch, sequence)) return
        val current = state.notifications
        state = state.copy(
            notifications = current.copy(
                target = NotificationTarget(data.getString("teamId"), data.getJSONObject("schedule").schedule())
            )
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Returning here still runs the finally block, which clears opening only for a current
        // request.
        if (!isCurrent(epoch, sequence)) return
        if (error is ApiException && error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        else state = state.copy(
            notifications = state.notifications.copy(
                openError = error.message ?: "消息已失效或你已无权查看"
            )
        )
    } finally {
        finishOpenNotification(epoch, sequence)
    }
}

private fun AppState.finishOpenNotification(epoch: Long, sequence: Long) {
    if (isCurrent(epoch, sequence)) {
        state = state.copy(notifications = state.notifications.copy(opening = false))
    }
}

/**
 * A request counts as current only while its auth generation and notice sequence are still the
 * latest, the detail screen is shown and no sign-out is underway.
 */
private fun AppState.isCurrent(epoch: Long, sequence: Long) =
    epoch == auth.generation && sequence == noticeSequence && state.screen == Screen.NotificationDetail && !signingOut

/*
 * Loads one month of schedules for a team into AppState, and can first re-read the server's
 * current team. Each response is applied only while AppState.fetchCalendarCurrent still accepts
 * this call's epoch, sequence and team id, so a superseded request's results are dropped. If the
 * server reports a different team or none, the calendar is reset and the month request is not
 * made. In every path, the finally block removes this call's job from appState.operations, which
 * throws if the job reference was never set.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.schedule
import cn.zenrirex.app.core.team
import cn.zenrirex.app.network.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class FetchCalendarCoroutine(private val refreshTeam: Boolean, private val appState: AppState, private val teamId: String, private val month: String, private val job: Ref.ObjectRef<Job>, private val epoch: Long, private val sequence: Long) {
    suspend operator fun invoke() {
        try {
            if (refreshTeam) {
                val snapshot = appState.api.call("team", "getCurrentTeam")
                // The snapshot is discarded if this request is no longer current after the await.
                if (!AppState.fetchCalendarCurrent(epoch, appState, sequence, teamId)) {
                    return
                }
                val currentTeam = snapshot.optJSONObject("team")?.let(JSONObject::team)
                if (currentTeam != null && currentTeam.teamId == teamId) {
                    appState.state = appState.state.copy(teams = objects(snapshot.optJSONArray("teams")).map(JSONObject::team), currentTeam = currentTeam)
                } else {
                    // The server's current team is missing or different: clear the loaded
                    // schedules and show Teams when there is no team, or Home otherwise.
                    appState.state = appState.state.copy(
                        screen = if (currentTeam == null) Screen.Teams else Screen.Home,
                        teams = objects(snapshot.optJSONArray("teams")).map(JSONObject::team),
                        currentTeam = currentTeam,
                        calendarLoaded = false,
                        schedules = emptyList()
                    )
                    // A new team gets its own fresh month load rather than this request's teamId
                    // and month.
                    if (currentTeam != null) appState.loadMonthSchedules()
                    return
                }
            }
            val data = appState.api.call(
                "schedule",
                "getMonthSchedules",
                JSONObject().put("teamId", teamId).put("month", month)
            )
            // The same currency check runs again after the second await before the schedules are
            // stored.
            if (AppState.fetchCalendarCurrent(epoch, appState, sequence, teamId)) {
                appState.state = appState.state.copy(
                    calendarLoaded = true,
                    schedules = objects(data.optJSONArray("schedules")).map(JSONObject::schedule)
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine rather than being reported as a
            // calendar error.
            throw cancelled
        } catch (failure: Exception) {
            if (AppState.fetchCalendarCurrent(epoch, appState, sequence, teamId)) {
                // An AUTHENTICATION_EXPIRED code expires the account, and any other failure stores
                // its message, or a fixed fallback text when the message is null.
                if (failure is ApiException && failure.code == "AUTHENTICATION_EXPIRED") appState.expireAccount() else appState.state = appState.state.copy(
                    calendarError = failure.message ?: "暂时无法加载，请重试"
                )
            }
        } finally {
            // Release the operation and clear the loading flag only if this request is still the latest one.
            appState.operations.remove(
                job.element ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")
            )
            if (epoch == appState.auth.generation && sequence == appState.calendarSequence) {
                appState.state = appState.state.copy(calendarLoading = false)
            }
        }
    }

}

package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.zenrirex.app.core.AccountingSummary
import cn.zenrirex.app.core.TeamInvitation
import cn.zenrirex.app.core.TeamLog
import cn.zenrirex.app.core.objects
import cn.zenrirex.app.core.string
import cn.zenrirex.app.core.team
import cn.zenrirex.app.network.BusinessApi
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {
    private val api: BusinessApi
    // Screen to go back to when leaving the invitation pages.
    private var invitationReturn: Screen
    private val invitationPages: Set<Screen>

    fun loadLogs() = launch {
        val data = api.call("team", "getTeamLogs", JSONObject().put("teamId", requireTeam().teamId)) as JSONObject
        val logs = data.optJSONArray("logs").objects().map {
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

    fun loadAccounting() = launch {
        val data = api.call("schedule", "getAccountingSummary", JSONObject().put("teamId", requireTeam().teamId)) as JSONObject
        // A missing summary gives zero amounts, zero records and currency CNY.
        val summary = data.optJSONObject("summary") ?: JSONObject()
        setState(
            state.copy(
                screen = Screen.Accounting,
                accountingSummary = AccountingSummary(
                    summary.optLong("incomeCents"),
                    summary.optLong("expenseCents"),
                    summary.optLong("netCents"),
                    summary.optInt("recordCount"),
                    summary.optString("currency", "CNY")
                )
            )
        )
    }

    fun createInvitation() {
        val team = state.currentTeam?.teamId ?: return setState(
            state.copy(authError = "请先选择团队，再生成团队邀请二维码。")
        )
        // A repeat tap while a request is running on the invitation screen is ignored, so only one
        // invitation request is sent at a time.
        if (state.screen == Screen.Invitation && state.invitationBusy) return
        // Only entering from outside the invitation pages records the return screen and drops the
        // old invitation. Moving between those pages keeps both.
        if (state.screen !in invitationPages) {
            invitationReturn = state.screen
            setState(state.copy(invitation = null))
        }
        setState(state.copy(screen = Screen.Invitation))
        // An invitation already held is reused, with no new request.
        if (state.invitation != null) return
        invitationOperation { current ->
            val data = api.call("team", "createInvitation", JSONObject().put("teamId", team)) as JSONObject
            // The response is applied only if current() still holds when the call returns.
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

    fun checkInvitationCode(code: String) {
        // Anything other than exactly six digits 0-9 is silently ignored.
        if (!Regex("^[0-9]{6}$").matches(code) || state.invitationBusy) return
        // The old check is cleared first, so acceptCode cannot act on a previous code while this
        // lookup runs.
        setState(state.copy(invitationCheck = null, checkedInvitationCode = null))
        invitationOperation { current ->
            val data = api.call("team", "getInvitationByCode", JSONObject().put("inviteCode", code)) as JSONObject
            if (current()) {
                setState(
                    state.copy(
                        checkedInvitationCode = code,
                        invitationCheck = invitationDetail(data)
                    )
                )
            }
        }
    }

    fun acceptCode(code: String) {
        // Only the code from the last applied lookup can be accepted.
        if (state.checkedInvitationCode != code || state.invitationBusy) return
        invitationOperation { current ->
            val target = api.call("team", "acceptInvitationByCode", JSONObject().put("inviteCode", code)) as JSONObject
            val teamData = target.optJSONObject("team")
            val joined = teamData?.let(JSONObject::team) ?: error("服务器返回了无法识别的数据")
            if (current()) completeInvitationJoin(joined)
        }
    }

}

// Stand-in for the CloudBase back end (not the real service): the "team" cloud function — teams,
// members, invitations (64-hex token and 6-digit code) and team logs, kept in memory.
package cn.zenrirex.stubs.cloudbase

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class TeamFunction(private val accounts: Accounts) : CloudFunction, TeamDirectory {
    private class Member(val userId: String, val role: String, val key: String, val joinedAt: Instant)
    private class Team(val id: String, var name: String) {
        val members = LinkedHashMap<String, Member>()
        val logs = ArrayList<JSONObject>()
    }
    private class Invitation(val token: String, val code: String, val teamId: String, val inviterId: String, val expiresAt: Instant) {
        val acceptedBy = LinkedHashSet<String>()
    }

    private val teams = LinkedHashMap<String, Team>()
    private val current = HashMap<String, String>()
    private val invitations = ArrayList<Invitation>()

    override fun role(teamId: String, userId: String): String? = teams[teamId]?.members?.get(userId)?.role
    override fun memberIds(teamId: String): List<String> = teams[teamId]?.members?.keys?.toList().orEmpty()
    override fun nickname(userId: String): String = accounts.nickname(userId)

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun teamJson(team: Team, userId: String): JSONObject {
        val admin = team.members[userId]?.role == ADMIN
        return JSONObject().put("teamId", team.id).put("name", team.name).put("avatarFileId", "")
            .put("role", team.members[userId]?.role ?: MEMBER).put("memberCount", team.members.size)
            .put("isCurrent", current[userId] == team.id).put("canRename", admin).put("canDissolve", admin)
            .put("canRemoveMembers", admin).put("canLeave", !admin).put("canInvite", true)
    }

    private fun myTeams(userId: String) =
        teams.values.filter { userId in it.members }.sortedBy { it.members.getValue(userId).joinedAt }

    private fun teamsJson(userId: String) = JSONArray(myTeams(userId).map { teamJson(it, userId) })

    private fun member(body: JSONObject, userId: String): Team {
        val team = teams[body.optString("teamId")]
        if (team == null || userId !in team.members) throw FunctionException("TEAM_NOT_FOUND", "团队不存在或你已不在该团队")
        return team
    }

    private fun admin(body: JSONObject, userId: String, what: String): Team =
        member(body, userId).also { if (it.members.getValue(userId).role != ADMIN) throw FunctionException("PERMISSION_DENIED", "仅管理员可以$what") }

    private fun nameOf(body: JSONObject): String {
        val name = body.optString("name").trim()
        if (name.isEmpty() || name.length > TEAM_NAME) throw FunctionException("TEAM_NAME_INVALID", "团队名称需为1-${TEAM_NAME}个字")
        return name
    }

    private fun log(team: Team, type: String, actorId: String, targetId: String?, summary: String, reasonCode: String = "") {
        team.logs += JSONObject().put("logId", hex(16)).put("type", type).put("actorNickname", nickname(actorId))
            .put("targetNickname", targetId?.let(::nickname).orEmpty()).put("summary", summary)
            .put("reasonCode", reasonCode).put("createdAt", now().toString())
    }

    private fun invitationJson(invitation: Invitation): JSONObject {
        val team = teams.getValue(invitation.teamId)
        return JSONObject().put("token", invitation.token).put("inviteCode", invitation.code).put("teamId", team.id)
            .put("teamName", team.name).put("inviterNickname", nickname(invitation.inviterId))
            .put("expiresAt", invitation.expiresAt.toString()).put("maxUses", MAX_USES)
            .put("acceptedCount", invitation.acceptedBy.size).put("remainingUses", MAX_USES - invitation.acceptedBy.size)
    }

    /** The invitation for a token or code, checked usable for this user: live, its team there, a seat left. */
    private fun invitation(userId: String, token: String? = null, code: String? = null): Invitation {
        val invitation = invitations.lastOrNull { (token != null && it.token == token) || (code != null && it.code == code) }
        if (invitation == null || invitation.teamId !in teams) throw FunctionException("INVITATION_INVALID", "邀请不存在或已失效")
        if (invitation.expiresAt.isBefore(Instant.now())) throw FunctionException("INVITATION_EXPIRED", "邀请已过期，请联系团队成员重新邀请")
        // One seat per account: a user who already took a seat (or is in the team) needs no new one.
        val seated = userId in invitation.acceptedBy || userId in teams.getValue(invitation.teamId).members
        if (!seated && invitation.acceptedBy.size >= MAX_USES) throw FunctionException("INVITATION_FULL", "邀请名额已用完，请联系团队成员重新邀请")
        return invitation
    }

    private fun accept(invitation: Invitation, userId: String, reasonCode: String): JSONObject {
        val team = teams.getValue(invitation.teamId)
        val joined = userId !in team.members
        if (joined) {
            invitation.acceptedBy += userId
            team.members[userId] = Member(userId, MEMBER, hex(16), now())
            log(team, "MEMBER_JOINED", userId, invitation.inviterId, "${nickname(userId)} 通过 ${nickname(invitation.inviterId)} 的邀请加入团队", reasonCode)
        }
        current[userId] = team.id
        return JSONObject().put("team", teamJson(team, userId)).put("joined", joined)
    }

    override fun handle(userId: String, action: String, body: JSONObject): JSONObject = when (action) {
        "getMyTeams" -> JSONObject().put("teams", teamsJson(userId))
        "getCurrentTeam" -> {
            val team = teams[current[userId]]?.takeIf { userId in it.members }
            JSONObject().put("team", team?.let { teamJson(it, userId) } ?: JSONObject.NULL).put("teams", teamsJson(userId))
        }
        "createTeam" -> {
            val team = Team(hex(16), nameOf(body))
            teams[team.id] = team
            team.members[userId] = Member(userId, ADMIN, hex(16), now())
            current[userId] = team.id
            log(team, "TEAM_CREATED", userId, null, "${nickname(userId)} 创建了团队「${team.name}」")
            JSONObject().put("team", teamJson(team, userId))
        }
        "selectTeam" -> {
            val team = member(body, userId)
            current[userId] = team.id
            JSONObject().put("team", teamJson(team, userId))
        }
        "updateTeamName" -> {
            val team = admin(body, userId, "修改团队名称")
            val name = nameOf(body)
            val old = team.name
            team.name = name
            log(team, "TEAM_RENAMED", userId, null, "${nickname(userId)} 将团队名称由「$old」改为「$name」")
            JSONObject().put("team", teamJson(team, userId))
        }
        "getTeamMembers" -> {
            val team = member(body, userId)
            val members = team.members.values.sortedWith(compareBy<Member> { it.role != ADMIN }.thenBy { it.joinedAt })
            JSONObject().put("members", JSONArray(members.map {
                JSONObject().put("memberKey", it.key).put("nickname", nickname(it.userId))
                    .put("avatarFileId", accounts.user(it.userId)?.avatarFileId.orEmpty()).put("role", it.role)
                    .put("isSelf", it.userId == userId).put("joinedAt", it.joinedAt.toString())
            }))
        }
        "removeMember" -> {
            val team = admin(body, userId, "移除成员")
            val target = team.members.values.firstOrNull { it.key == body.optString("memberKey") }
                ?: throw FunctionException("MEMBER_NOT_FOUND", "该成员已不在团队中")
            if (target.userId == userId) throw FunctionException("CANNOT_REMOVE_SELF", "不能移除自己")
            team.members.remove(target.userId)
            if (current[target.userId] == team.id) current.remove(target.userId)
            log(team, "MEMBER_REMOVED", userId, target.userId, "${nickname(userId)} 将 ${nickname(target.userId)} 移出团队", "REMOVED_BY_ADMIN")
            JSONObject().put("removed", true).put("memberCount", team.members.size)
        }
        "leaveTeam" -> {
            val team = member(body, userId)
            if (team.members.getValue(userId).role == ADMIN) throw FunctionException("ADMIN_CANNOT_LEAVE", "管理员不能退出团队，可选择解散团队")
            team.members.remove(userId)
            if (current[userId] == team.id) current.remove(userId)
            log(team, "MEMBER_LEFT", userId, null, "${nickname(userId)} 退出了团队", "LEFT_BY_SELF")
            JSONObject().put("left", true)
        }
        "dissolveTeam" -> {
            val team = admin(body, userId, "解散团队")
            teams.remove(team.id)
            invitations.removeAll { it.teamId == team.id }
            current.values.removeAll { it == team.id }
            JSONObject().put("dissolved", true)
        }
        "getTeamLogs" -> JSONObject().put("logs", JSONArray(member(body, userId).logs.asReversed()))
        "createInvitation" -> {
            val team = member(body, userId)
            val live = invitations.filter { it.expiresAt.isAfter(Instant.now()) }.map { it.code }.toSet()
            var code: String
            do code = digits(6) while (code in live)
            val invitation = Invitation(hex(32), code, team.id, userId, now().plus(Duration.ofDays(7)))
            invitations += invitation
            invitationJson(invitation)
        }
        "getInvitation" -> invitationJson(invitation(userId, token = body.optString("token")))
        "getInvitationByCode" -> invitationJson(invitation(userId, code = body.optString("inviteCode")))
        "acceptInvitation" -> accept(invitation(userId, token = body.optString("token")), userId, "INVITATION_LINK")
        "acceptInvitationByCode" -> accept(invitation(userId, code = body.optString("inviteCode")), userId, "INVITATION_CODE")
        else -> throw FunctionException("ACTION_NOT_FOUND", "不支持的操作：$action")
    }

    private companion object {
        const val ADMIN = "admin"
        const val MEMBER = "member"
        const val MAX_USES = 5
        const val TEAM_NAME = 30
    }
}

/*
 * Holds one team invitation's details: its token, invite code, team and inviter names, expiry and
 * use counts.
 */
package cn.zenrirex.app.core

data class TeamInvitation(
    val token: String,
    val inviteCode: String,
    val teamName: String,
    val inviterNickname: String,
    val expiresAt: String,
    val maxUses: Int,
    val acceptedCount: Int,
    val remainingUses: Int
)

/*
 * Describes an invitation: team, inviter, and total versus remaining join slots.
 */
package cn.zenrirex.app.core

data class InvitationDetail(
    val teamName: String,
    val inviterNickname: String,
    val maxUses: Int,
    val remainingUses: Int,
)

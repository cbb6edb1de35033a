/*
 * Immutable record of one team member's key, nickname, avatar file ID, role, self flag and join
 * time.
 */
package cn.zenrirex.app.core

data class TeamMember(
    val memberKey: String,
    val nickname: String,
    val avatarFileId: String,
    val role: TeamRole,
    val isSelf: Boolean,
    val joinedAt: String,
)

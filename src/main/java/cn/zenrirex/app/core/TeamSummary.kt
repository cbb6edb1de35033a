/*
 * Immutable summary of one team, whose permission flags are recomputed from its role on every
 * read.
 */
package cn.zenrirex.app.core

data class TeamSummary(
    val teamId: String,
    val name: String,
    val avatarFileId: String,
    val role: TeamRole,
    val memberCount: Int,
    val isCurrent: Boolean,
) {
    /**
     * Admins may rename, dissolve and remove members, only plain members may leave, and inviting
     * is allowed for every role.
     */
    val canRename: Boolean get() = role == TeamRole.admin
    val canDissolve: Boolean get() = role == TeamRole.admin
    val canLeave: Boolean get() = role == TeamRole.member
    val canRemoveMembers: Boolean get() = role == TeamRole.admin
    val canInvite: Boolean get() = true
}

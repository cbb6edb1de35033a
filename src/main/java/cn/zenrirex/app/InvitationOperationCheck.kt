/*
 * Binds one sequence, epoch and team id into a Boolean predicate that calls
 * AppState.invitationOperationCurrent.
 */
package cn.zenrirex.app

internal class InvitationOperationCheck(private val appState: AppState, private val sequence: Long, private val epoch: Long, private val teamId: String) : () -> Boolean {
    override fun invoke(): Boolean = AppState.invitationOperationCurrent(appState, sequence, epoch, teamId)
}

/*
 * Returns the same continueInvitation reference as loginFromLanding, reached through
 * continueSecond, as the team archive entry callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun InvitationLanding.continueSecond(): () -> Unit = appState::continueInvitation

internal fun enterTeamArchive(store: AppState): () -> Unit = InvitationLanding(store).continueSecond()

/*
 * Builds a TeamInvitationScreen over the store and returns a reference to its appState's
 * invitationBack as a back callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun TeamInvitationScreen.back(): () -> Unit = appState::invitationBack

internal fun backFromTeamInvitation(store: AppState): () -> Unit = TeamInvitationScreen(store).back()

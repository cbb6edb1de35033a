/*
 * Builds an InvitationLanding over the store and returns a reference to its appState's
 * invitationBack as a back callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun InvitationLanding.back(): () -> Unit = appState::invitationBack

internal fun backFromLanding(store: AppState): () -> Unit = InvitationLanding(store).back()

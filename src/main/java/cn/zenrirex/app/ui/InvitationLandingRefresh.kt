/*
 * Builds an InvitationLanding over the store and returns its appState's refreshPendingInvitation
 * as a no-argument reload callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun InvitationLanding.refresh(): () -> Unit = appState::refreshPendingInvitation

internal fun reloadLanding(store: AppState): () -> Unit = InvitationLanding(store).refresh()

/*
 * Builds an InvitationLanding over the store and returns a reference to its appState's
 * continueInvitation as the login callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun InvitationLanding.continueFirst(): () -> Unit = appState::continueInvitation

internal fun loginFromLanding(store: AppState): () -> Unit = InvitationLanding(store).continueFirst()

/*
 * Exposes TeamInvitationScreen's createInvitation reference as the retry callback. Each call
 * builds a new screen around the store.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun TeamInvitationScreen.create(): () -> Unit = appState::createInvitation

internal fun retryInvitation(store: AppState): () -> Unit = TeamInvitationScreen(store).create()

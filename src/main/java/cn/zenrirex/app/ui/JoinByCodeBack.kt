/*
 * Builds a JoinByCode screen over the store and returns its appState's invitationBack reference as
 * the back callback.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

private fun JoinByCode.back(): () -> Unit = appState::invitationBack

internal fun backFromJoin(store: AppState): () -> Unit = JoinByCode(store).back()

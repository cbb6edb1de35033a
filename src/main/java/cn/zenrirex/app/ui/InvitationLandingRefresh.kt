package cn.zenrirex.app.ui

private fun InvitationLanding.refresh(): () -> Unit = appState::refreshPendingInvitation

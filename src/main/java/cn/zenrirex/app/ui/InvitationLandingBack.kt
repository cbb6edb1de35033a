package cn.zenrirex.app.ui

private fun InvitationLanding.back(): () -> Unit = appState::invitationBack

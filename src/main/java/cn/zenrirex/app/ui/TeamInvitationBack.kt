package cn.zenrirex.app.ui

private fun TeamInvitationScreen.back(): () -> Unit = appState::invitationBack

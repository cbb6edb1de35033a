package cn.zenrirex.app.ui

private fun TeamInvitationScreen.create(): () -> Unit = appState::createInvitation

package cn.zenrirex.app.ui

private fun InvitationLanding.continueFirst(): () -> Unit = appState::continueInvitation

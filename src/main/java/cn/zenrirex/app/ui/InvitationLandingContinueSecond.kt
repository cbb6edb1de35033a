package cn.zenrirex.app.ui

private fun InvitationLanding.continueSecond(): () -> Unit = appState::continueInvitation

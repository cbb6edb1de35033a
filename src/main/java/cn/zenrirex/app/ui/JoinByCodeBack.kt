package cn.zenrirex.app.ui

private fun JoinByCode.back(): () -> Unit = appState::invitationBack

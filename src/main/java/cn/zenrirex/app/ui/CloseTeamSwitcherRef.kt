/*
 * Wraps AppState.closeTeamSwitcher as a reusable no-argument callback object.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

internal class CloseTeamSwitcherRef(private val receiver: AppState) : () -> Unit {
    override fun invoke() {
        receiver.closeTeamSwitcher()
    }
}

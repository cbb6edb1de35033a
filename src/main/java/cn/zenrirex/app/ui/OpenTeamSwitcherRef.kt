/*
 * Wraps AppState.openTeamSwitcher as a reusable no-argument callback object.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

internal class OpenTeamSwitcherRef(private val receiver: AppState) : () -> Unit {
    override fun invoke() {
        receiver.openTeamSwitcher()
    }
}

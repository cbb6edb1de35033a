/*
 * Wraps AppState.loadTeams as a reusable no-argument callback object.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

internal class LoadTeamsRef(private val receiver: AppState) : () -> Unit {
    override fun invoke() {
        receiver.loadTeams()
    }
}

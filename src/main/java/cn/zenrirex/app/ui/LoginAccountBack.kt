/*
 * Adapts the state's accountBack call into a plain no-argument function.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

internal class LoginAccountBack(private val state: AppState) : () -> Unit {
    override fun invoke() = state.accountBack()
}

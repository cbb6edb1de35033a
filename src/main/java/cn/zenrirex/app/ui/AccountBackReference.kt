/*
 * Returns AppState's accountBack as a no-argument callback bound to this receiver.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

fun AppState.accountBackReference(): () -> Unit = this::accountBack

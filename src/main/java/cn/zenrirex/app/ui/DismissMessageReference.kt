/*
 * Returns AppState's dismissMessage as a no-argument callback bound to this receiver.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState

fun AppState.dismissMessageReference(): () -> Unit = this::dismissMessage

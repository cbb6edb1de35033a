/*
 * Checks the new password and its confirmation, asks AppState to send a code, and sets countdown
 * to 60 on success. The sending flag is raised for the whole attempt and is cleared again on every
 * exit path.
 */
package cn.zenrirex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.zenrirex.app.AppState
import cn.zenrirex.app.network.validatePassword

import java.util.concurrent.CancellationException

internal suspend fun sendPasswordCodeCoroutine(
    store: AppState,
    sending: MutableState<Boolean>,
    message: MutableState<String?>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    countdown: MutableIntState,
) {
    sending.value = true
    // Clears any earlier error so that a stale message is not shown during the retry.
    message.value = null
    try {
        validatePassword(password.value, confirmation.value)
        store.sendPasswordCode()
        countdown.intValue = 60
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a failure;
        // finally still clears sending.
        throw error
    } catch (error: Exception) {
        // The fixed fallback is used when the exception carries no message.
        message.value = error.message ?: "验证码发送失败，请重试"
    } finally {
        sending.value = false
    }
}

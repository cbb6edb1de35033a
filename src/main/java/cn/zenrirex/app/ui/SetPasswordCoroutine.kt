/*
 * Sends the password, confirmation and code to AppState.setPassword, holding saving true while the
 * call runs. An ordinary failure is shown through message, and cancellation is passed on.
 */
package cn.zenrirex.app.ui

import androidx.compose.runtime.MutableState

import cn.zenrirex.app.AppState

import java.util.concurrent.CancellationException

internal suspend fun setPasswordCoroutine(
    store: AppState,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
) {
    saving.value = true
    message.value = null
    try {
        store.setPassword(
            password = password.value,
            confirmation = confirmation.value,
            code = code.value,
        )
    } catch (error: CancellationException) {
        // Rethrown so that cancellation ends the coroutine rather than setting an error message.
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: "设置失败，请重试"
    } finally {
        // Runs on success, failure and cancellation alike, so saving never stays true.
        saving.value = false
    }
}

/*
 * Asks for a verification code for the entered phone while driving the login form's Compose state:
 * it flags sending, clears the old message, accepts the privacy policy, checks the password pair
 * when one is being set up, then stores the returned verification id and starts a 60-second resend
 * countdown.
 */
package cn.zenrirex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.zenrirex.app.AppState
import cn.zenrirex.app.network.validatePassword

import java.util.concurrent.CancellationException

internal suspend fun sendVerificationCode(
    state: AppState,
    sendingCode: MutableState<Boolean>,
    loginMessage: MutableState<String?>,
    privacyAccepted: MutableState<Boolean>,
    setupPassword: MutableState<Boolean>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    phone: MutableState<String>,
    verificationId: MutableState<String?>,
    resendSeconds: MutableIntState,
) {
    sendingCode.value = true
    loginMessage.value = null
    try {
        // Returning here still runs finally, so the sending flag is cleared.
        if (!privacyAccepted.value) return
        state.acceptPrivacyPolicy()
        if (setupPassword.value) validatePassword(password.value, confirmation.value)
        verificationId.value = state.sendCode(phone.value)
        resendSeconds.intValue = 60
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it never shows up as an error message.
        throw cancelled
    } catch (failure: Exception) {
        loginMessage.value = failure.message ?: "验证码发送失败，请稍后重试"
    } finally {
        sendingCode.value = false
    }
}

/*
 * Completes phone login either by password or by verification code, driving the login form's
 * Compose state. On success it remembers the phone in preferences and clears the secret fields. A
 * password_not_set error moves the form into password setup while keeping the typed password.
 * changeMode resets the form whenever the mode changes.
 */
package cn.zenrirex.app.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import cn.zenrirex.app.AppState
import cn.zenrirex.app.network.ApiException

import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun signInWithPhone(
    state: AppState,
    preferences: SharedPreferences,
    signingIn: MutableState<Boolean>,
    loginMessage: MutableState<String?>,
    privacyAccepted: MutableState<Boolean>,
    passwordMode: MutableState<Boolean>,
    setupPassword: MutableState<Boolean>,
    phone: MutableState<String>,
    password: MutableState<String>,
    verificationId: MutableState<String?>,
    code: MutableState<String>,
    confirmation: MutableState<String>,
) {
    signingIn.value = true
    loginMessage.value = null
    try {
        if (!privacyAccepted.value) return
        state.acceptPrivacyPolicy()
        // Only plain password login skips the code; setup mode goes through the code branch and
        // also sends the new password and its confirmation.
        if (passwordMode.value && !setupPassword.value) {
            state.finishPasswordLogin(phone.value, password.value)
        } else {
            // Without a verification id from sendVerificationCode there is nothing to finish, so
            // it returns quietly and finally clears signingIn.
            val id = verificationId.value ?: return
            state.finishLogin(
                id,
                code.value,
                if (setupPassword.value) password.value else null,
                if (setupPassword.value) confirmation.value else null,
            )
        }
        // This is reached only after login succeeds, so a failed attempt never overwrites the
        // remembered phone.
        preferences.edit().putString("last-phone", phone.value).apply()
        password.value = ""
        confirmation.value = ""
        code.value = ""
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (failure is ApiException && failure.code.lowercase(Locale.ROOT) == "password_not_set") {
            // changeMode wipes the password, so it is saved first and restored afterwards, letting
            // the user confirm the same one.
            val entered = password.value
            changeMode(passwordMode, setupPassword, password, confirmation, code, verificationId, loginMessage, enabled = true, setup = true)
            password.value = entered
            loginMessage.value = "该手机号尚未设置密码，请再次输入相同密码并获取验证码"
        } else {
            loginMessage.value = failure.message ?: "登录失败，请稍后重试"
        }
    } finally {
        signingIn.value = false
    }
}

/**
 * Switches between code login (enabled false), password login and first-time / forgotten password
 * setup (setup true), clearing the fields the other mode used.
 */
internal fun changeMode(
    passwordMode: MutableState<Boolean>,
    setupPassword: MutableState<Boolean>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
    verificationId: MutableState<String?>,
    loginMessage: MutableState<String?>,
    enabled: Boolean,
    setup: Boolean,
) {
    passwordMode.value = enabled
    // Setup needs password mode: with enabled false both flags end up false whatever setup says.
    setupPassword.value = enabled && setup
    password.value = ""
    confirmation.value = ""
    code.value = ""
    verificationId.value = null
    loginMessage.value = null
}

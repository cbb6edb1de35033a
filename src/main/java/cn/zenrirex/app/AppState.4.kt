package cn.zenrirex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.network.ApiException
import cn.zenrirex.app.network.BusinessApi
import cn.zenrirex.app.network.CloudBaseClient
import cn.zenrirex.app.notifications.NotificationState
import org.json.JSONObject

class AppState(application: Application) : AndroidViewModel(application) {
    private val auth = CloudBaseClient(application)
    private val api = BusinessApi(auth)
    fun acceptPrivacyPolicy() { auth.acceptPrivacyPolicy() }

    suspend fun sendCode(phone: String) = auth.sendCode(phone)

    suspend fun finishLogin(
        verificationId: String,
        code: String,
        password: String? = null,
        confirmation: String? = null
    ) {
        // The previous account's work is cancelled and its state cleared before signing in, so the
        // new session starts from the login screen with only the pending invitation and
        // notification data carried over.
        beginLogin()
        auth.signIn(verificationId, code, password, confirmation)
        finishAuthenticatedLogin()
    }

    suspend fun finishPasswordLogin(phone: String, password: String) {
        beginLogin()
        auth.signInWithPassword(phone, password)
        finishAuthenticatedLogin()
    }

    private fun beginLogin() {
        auth.beginLogin()
        cancelAccountWork()
        // 登录时清空所有账号级别信息，仅保留待处理的邀请与通知
        state = UiState(
            screen = Screen.Login,
            pendingToken = state.pendingToken,
            pendingInvitation = state.pendingInvitation,
            pendingAutoJoin = state.pendingAutoJoin,
            notifications = NotificationState(pendingId = state.notifications.pendingId)
        )
    }

    private suspend fun finishAuthenticatedLogin() {
        // Anything other than a JSONObject here throws, so the session is never applied.
        val data = api.call("auth", "bindAppIdentity") as JSONObject
        applySession(parseSession(data))
        // This runs after applySession because the check reads the new session; the invitation is
        // refreshed only for a fully authenticated session.
        if (state.pendingToken != null && state.session?.status == AuthStatus.AUTHENTICATED) {
            refreshPendingInvitation()
        }
    }

    fun checkPassword() = accountLaunch {
        state = state.copy(passwordLoading = true)
        try {
            state = state.copy(hasPassword = auth.hasPassword())
        } finally {
            state = state.copy(passwordLoading = false)
        }
    }

    suspend fun sendPasswordCode() = try {
        auth.sendPasswordCode()
    } catch (error: ApiException) {
        // An expired session ends the account, and the error is rethrown so the caller still sees
        // it.
        if (error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        throw error
    }

    suspend fun setPassword(password: String, confirmation: String, code: String) = try {
        auth.setPassword(password, confirmation, code)
        // This runs only after the password is saved; a failure leaves the screen and hasPassword
        // unchanged.
        state = state.copy(screen = Screen.PersonalCenter, hasPassword = true, message = "登录密码已设置")
    } catch (error: ApiException) {
        if (error.code == "AUTHENTICATION_EXPIRED") expireAccount()
        throw error
    }

    fun completeProfile(nickname: String, avatarData: ByteArray? = null) = launch {
    }

}

/*
 * Completes the user's profile by first uploading avatar bytes, if any, to a cloud path the server
 * prepares, then sending the nickname and file id to completeProfile. It applies the returned
 * session and refreshes a pending invitation once that session is authenticated.
 */
package cn.zenrirex.app

import cn.zenrirex.app.core.AuthStatus
import cn.zenrirex.app.core.string
import org.json.JSONObject

internal class CompleteProfileCoroutine(
    private val avatarData: ByteArray?,
    private val appState: AppState,
    private val nickname: String
) {
    suspend operator fun invoke() {
        // When avatarData is null, both upload calls are skipped, and orEmpty sends an empty file
        // id instead of null.
        val avatarFileId = avatarData?.let { data ->
            val prepared = appState.api.call("auth", "prepareAvatarUpload")
            appState.auth.uploadAvatar(data, prepared.string("cloudPath"))
        }.orEmpty()
        appState.applySession(
            appState.parseSession(
                appState.api.call(
                    "auth",
                    "completeProfile",
                    JSONObject().put("nickname", nickname).put("avatarFileId", avatarFileId)
                )
            )
        )
        // The invitation is refreshed only when a token is waiting and the new session is
        // authenticated.
        if (appState.state.pendingToken != null && appState.state.session?.status == AuthStatus.AUTHENTICATED) {
            appState.refreshPendingInvitation()
        }
    }

}

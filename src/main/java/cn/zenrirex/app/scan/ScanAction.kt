package cn.zenrirex.app.scan

import cn.zenrirex.app.core.AppContract
import java.net.URI

sealed interface ScanAction {
    data class TeamInvitation(val token: String) : ScanAction
    data object Unsupported : ScanAction

    companion object {
        fun parse(content: String): ScanAction {
            // Limits length in UTF-8 bytes, not characters, before the text is parsed.
            if (content.toByteArray(Charsets.UTF_8).size > 2_048) return Unsupported
            val uri = runCatching { URI(content) }.getOrNull() ?: return Unsupported
            val appInvitation = uri.scheme == "zenrirex" && uri.host == "invitation" && uri.rawPath.isNullOrEmpty()
            val publicInvitation = uri.scheme == "https" &&
                uri.host == URI(AppContract.PUBLIC_WEB_BASE).host &&
                uri.rawPath in listOf("/invitation.html", "/zenrirex-legal/invitation.html")
            // A link with user info, an explicit port or a fragment is rejected, even when the
            // host and path match.
            if (!(appInvitation || publicInvitation) || uri.rawUserInfo != null || uri.port != -1 || uri.rawFragment != null) {
                return Unsupported
            }
            // The whole raw query must be exactly token= followed by 64 lowercase hex characters,
            // so extra parameters or uppercase letters give Unsupported.
            val token = Regex("^token=([a-f0-9]{64})$").matchEntire(uri.rawQuery.orEmpty())?.groupValues?.get(1)
                ?: return Unsupported
            return TeamInvitation(token)
        }
    }
}

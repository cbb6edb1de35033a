/*
 * Checks notification ids and pulls them out of deep links. Bad or unparsable input gives null
 * instead of throwing.
 */
package cn.zenrirex.app.notifications

import java.net.URI

object NotificationLink {
    /**
     * Needs exactly 32 lowercase hex characters. Null gives false.
     */
    fun validId(id: String?) = id?.matches(Regex("^[a-f0-9]{32}$")) == true

    // Accepts only zenrirex://notification/<id> with no user info, port, query or fragment.
    fun parse(raw: String?) = runCatching {
        val uri = URI(raw ?: return@runCatching null)
        if (uri.scheme != "zenrirex" || uri.host != "notification" || uri.rawUserInfo != null || uri.port != -1 || uri.rawQuery != null || uri.rawFragment != null) return@runCatching null
        // For example, path "/<32 hex>" loses its slash and is then checked.
        uri.rawPath.removePrefix("/").takeIf(::validId)
    }.getOrNull()
}

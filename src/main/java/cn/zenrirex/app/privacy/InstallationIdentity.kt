/*
 * Returns a random per-installation ID, creating and persisting one on first use, and only once
 * privacy consent has been accepted.
 */
package cn.zenrirex.app.privacy

import android.content.Context
import cn.zenrirex.app.network.ApiException
import java.util.UUID

class InstallationIdentity(private val read: () -> String?, private val write: (String) -> Boolean, private val consent: PrivacyConsentStore, private val generate: () -> String = { UUID.randomUUID().toString() }) {
    constructor(context: Context, consent: PrivacyConsentStore) : this({ context.getSharedPreferences("installation-identity", Context.MODE_PRIVATE).getString("id", null) }, { context.getSharedPreferences("installation-identity", Context.MODE_PRIVATE).edit().putString("id", it).commit() }, consent)

    // The lock lives in the companion, so all instances share it and concurrent first calls cannot
    // each store a different ID.
    fun get(): String = synchronized(lock) {
        consent.requireAccepted()
        read()?.takeIf(String::isNotBlank) ?: run {
            val value = generate()
            // A failed write throws rather than returning an ID that was never saved.
            if (!write(value)) throw ApiException("DEVICE_ID_SAVE_FAILED", "无法保存登录设备信息，请重试")
            value
        }
    }

    companion object { private val lock = Any() }
}

/*
 * Records which policy version the user accepted and lets other code, such as the installation ID,
 * require that acceptance first.
 */
package cn.zenrirex.app.privacy

import android.content.Context
import cn.zenrirex.app.network.ApiException

class PrivacyConsentStore(private val readVersion: () -> String?, private val writeVersion: (String) -> Boolean) {
    constructor(context: Context) : this(
        readVersion = { context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE).getString("version", null) },
        writeVersion = { context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE).edit().putString("version", it).commit() },
    )

    /**
     * Only an exact match with the current version counts, so changing POLICY_VERSION voids any
     * earlier acceptance.
     */
    val accepted: Boolean get() = readVersion() == POLICY_VERSION
    /**
     * commit writes synchronously, and a false result throws.
     */
    fun accept() { if (!writeVersion(POLICY_VERSION)) throw ApiException("PRIVACY_SAVE_FAILED", "无法保存协议选择，请重试") }
    fun requireAccepted() { if (!accepted) throw ApiException("PRIVACY_CONSENT_REQUIRED", "请先阅读并勾选同意用户协议和隐私政策") }

    companion object { const val POLICY_VERSION = "2026-09-22" }
}

/*
 * Keeps the auth tokens encrypted at rest. It uses an AES-GCM key held in the Android keystore
 * under a fixed alias and stores the Base64 ciphertext and IV in a private preferences file. save
 * and load share that key through key(), which creates the key on first use. load needs a prior
 * save with the same key; otherwise it yields null.
 */
package cn.zenrirex.app.network

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("secure-session", Context.MODE_PRIVATE)
    private val alias = "zenrirex-auth-token"

    fun save(tokens: AuthTokens) {
        // The fields are joined with NUL so that load can split them back into exactly three,
        // which requires tokens that contain no NUL.
        val clear = listOf(tokens.accessToken, tokens.refreshToken, tokens.expiresAt.toString()).joinToString("\u0000")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed, so the cipher generates one. It must be read back from cipher.iv
            // and stored, because decryption needs the same IV.
            init(Cipher.ENCRYPT_MODE, key())
        }
        val encrypted = cipher.doFinal(clear.toByteArray())
        preferences.edit()
            .putString("payload", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Any failure is swallowed by runCatching and gives null rather than an exception: absent
     * entries, a missing key, a failed GCM tag check, fewer than three fields or a non-numeric
     * expiry.
     */
    fun load(): AuthTokens? = runCatching {
        val encrypted = Base64.decode(preferences.getString("payload", null), Base64.NO_WRAP)
        val iv = Base64.decode(preferences.getString("iv", null), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        }
        val fields = String(cipher.doFinal(encrypted)).split("\u0000")
        AuthTokens(fields[0], fields[1], fields[2].toLong())
    }.getOrNull()

    fun clear() {
        // Only the preference entries are removed; the keystore key stays and is reused by the
        // next save.
        preferences.edit().clear().apply()
    }

    /**
     * The keystore is loaded on every call. The key is restricted to GCM with no padding, matching
     * the "AES/GCM/NoPadding" transformation used by save and load.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }
}

// Stand-in for the Huawei HMS push SDK (not Huawei's code): only the members the app calls.
package com.huawei.hms.aaid

import android.content.Context
import java.security.SecureRandom

/**
 * Hands out one push token per app id and scope, kept in the app's preferences until
 * deleteToken takes it back.
 */
class HmsInstanceId private constructor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE)

    /**
     * This stub makes a random 64-hex token on the device and reuses it, while the real getToken
     * obtains its token from HMS Core.
     */
    @Synchronized
    fun getToken(appId: String, scope: String): String {
        require(appId.isNotBlank() && scope.isNotBlank()) { "appId and scope are required" }
        val key = "$appId/$scope"
        preferences.getString(key, null)?.let { return it }
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        preferences.edit().putString(key, token).commit()
        return token
    }

    @Synchronized
    fun deleteToken(appId: String, scope: String) {
        preferences.edit().remove("$appId/$scope").commit()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context)
    }
}

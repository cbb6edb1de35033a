// Stand-in for the Huawei AppGallery Connect SDK (not Huawei's code): only the members the app calls.
package com.huawei.agconnect.config

import android.content.Context
import org.json.JSONObject

/** Reads the app's agconnect-services.json asset; getString takes a path such as "client/app_id". */
class AGConnectServicesConfig private constructor(private val json: JSONObject) {
    fun getString(path: String): String? {
        val keys = path.trim('/').split('/')
        var node: JSONObject = json
        for (key in keys.dropLast(1)) node = node.optJSONObject(key) ?: return null
        return if (node.has(keys.last()) && !node.isNull(keys.last())) node.get(keys.last()).toString() else null
    }

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig = AGConnectServicesConfig(
            runCatching {
                context.assets.open("agconnect-services.json").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
            }.getOrElse { JSONObject() }
        )
    }
}

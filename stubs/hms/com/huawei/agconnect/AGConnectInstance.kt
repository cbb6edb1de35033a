// Stand-in for the Huawei AppGallery Connect SDK (not Huawei's code): only the members the app calls.
package com.huawei.agconnect

import android.content.Context

/** The process-wide AppGallery Connect instance, made once from the application context. */
class AGConnectInstance private constructor(private val context: Context) {
    companion object {
        @Volatile
        private var instance: AGConnectInstance? = null

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) instance = AGConnectInstance(context.applicationContext)
        }
    }
}

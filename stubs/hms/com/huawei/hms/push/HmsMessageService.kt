// Stand-in for the Huawei HMS push SDK (not Huawei's code): only the members the app calls.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service HMS push delivers new tokens and token errors to; subclasses override the callbacks. */
open class HmsMessageService : Service() {
    /**
     * Nothing in this stub calls these callbacks, while the real SDK calls onNewToken when HMS
     * issues a token.
     */
    open fun onNewToken(token: String?) {}

    open fun onTokenError(exception: Exception?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

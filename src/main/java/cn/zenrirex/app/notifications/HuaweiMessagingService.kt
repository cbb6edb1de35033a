/*
 * Receives HMS push token callbacks and passes them to HuaweiPushRuntime.
 */
package cn.zenrirex.app.notifications

import com.huawei.hms.push.HmsMessageService

class HuaweiMessagingService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        // Null or blank tokens are dropped without notifying the runtime.
        token?.takeIf(String::isNotBlank)?.let(HuaweiPushRuntime::received)
    }

    override fun onTokenError(exception: Exception?) = HuaweiPushRuntime.failed()
}

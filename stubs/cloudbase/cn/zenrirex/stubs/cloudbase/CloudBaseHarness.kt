// Harness for the Robolectric host (not app code): starts the CloudBase stand-in server, points the
// app's gateway setting at it, and adds what Android has and the JVM lacks (the "AndroidKeyStore"
// provider and an HttpURLConnection that accepts PATCH).
package cn.zenrirex.stubs.cloudbase

import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

object CloudBaseHarness {
    private var server: CloudBaseServer? = null

    /** Starts the server once (per class loader) and returns it; the gateway setting then names it. */
    @Synchronized
    fun start(): CloudBaseServer {
        server?.let { return it }
        AndroidKeyStoreStandIn.register()
        // The URL handler factory can be set once per JVM; the property marks that it is.
        if (System.getProperty(PATCH_HANDLER) == null) {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
            System.setProperty(PATCH_HANDLER, "okhttp3.OkUrlFactory")
        }
        return CloudBaseServer.start().also {
            System.setProperty("cn.zenrirex.gateway", it.url)
            server = it
        }
    }

    private const val PATCH_HANDLER = "cn.zenrirex.stubs.patchHandler"
}

/*
 * Sends one JSON request to the gateway on the IO dispatcher and returns the parsed response body.
 * Each call carries the device id and an optional bearer token as headers. Every failure leaves as
 * an ApiException: HTTP errors take their code and message from the error body when it can be
 * parsed, and network exceptions become fixed retryable codes.
 */
package cn.zenrirex.app.network

import cn.zenrirex.app.core.AppContract
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CloudBaseClient.gatewayRequest(
    path: String,
    body: JSONObject?,
    method: String,
    token: String?
): JSONObject = withContext(Dispatchers.IO) {
    try {
    val connection = (URL("${AppContract.GATEWAY}/$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 15000
        // Profile lookups ("/me") use a shorter read timeout than other calls
        readTimeout = if (path.endsWith("/me")) 8000 else 20000
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("x-device-id", deviceIdentity.invoke())
        token?.let { setRequestProperty("Authorization", "Bearer $it") }
    }
    try {
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val status = connection.responseCode
        // Non-2xx responses put their body in errorStream, which may be null; the next line turns
        // that into an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            val errorJson = runCatching { JSONObject(text) }.getOrNull()
            // Example: a 503 with a body that is not JSON gives code AUTH_HTTP_503 and retryable
            // true, while 429 is the only 4xx status marked retryable.
            throw ApiException(
                code = errorJson?.optString("error")?.takeIf(String::isNotBlank) ?: "AUTH_HTTP_$status",
                message = errorJson?.optString("error_description")?.takeIf(String::isNotBlank) ?: "认证服务暂时不可用，请稍后重试",
                retryable = status >= 500 || status == 429
            )
        }
        // A blank 2xx body yields an empty JSONObject rather than an error.
        if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            ?: throw ApiException("INVALID_RESPONSE", "服务器返回了无法识别的数据，请稍后再试", true)
    } finally {
        // Runs on success and on every throw, so the connection is released before the outer
        // catches remap the exception.
        connection.disconnect()
    }
    } catch (error: ApiException) {
        throw error
    } catch (error: UnknownHostException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: SocketTimeoutException) {
        throw ApiException("NETWORK_TIMEOUT", "网络连接超时，请稍后重试", true)
    } catch (error: ConnectException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: NoRouteToHostException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: java.io.IOException) {
        // Fallback for other I/O failures; the socket exceptions above are IOException subclasses,
        // so they must be caught first.
        throw ApiException("NETWORK_ERROR", "网络请求失败，请检查网络后重试", true)
    }
}

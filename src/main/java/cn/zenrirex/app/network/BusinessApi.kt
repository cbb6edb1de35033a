/*
 * Sends authenticated JSON calls to named cloud functions and unwraps the result envelope they
 * return. call gets a token from CloudBaseClient, adds the action to a copy of the payload and
 * hands it to request, which uses the injected transport if one is set and otherwise POSTs over
 * HttpURLConnection on the IO dispatcher. An HTTP 401 triggers one token renewal and one retry,
 * except for deleteAccount. The auth generation, and for some reads the current team id, is
 * compared with its starting value around each step, and a change cancels the call. finish then
 * either throws an ApiException for a failed envelope or returns its data.
 */
package cn.zenrirex.app.network

import cn.zenrirex.app.core.AppContract
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class BusinessApi(
    private val auth: CloudBaseClient,
    private val transport: (suspend (String, String, String) -> JSONObject)? = null
) {
    /**
     * Read once at the start of call and again at each check. The default always yields null, so
     * team checks never fire until this is replaced.
     */
    var currentTeamId: () -> String? = { null }

    suspend fun call(
        function: String,
        action: String,
        payload: JSONObject = JSONObject()
    ): JSONObject {
        val startGeneration = auth.generation
        val startTeamId = currentTeamId()
        // Team changes cancel only actions whose name starts with "get" and whose payload holds
        // teamId. An action "getX" with teamId is checked, while "setX" never is.
        val checksTeam = action.startsWith("get") && payload.has("teamId")

        // Aborts when the signed-in account or the selected team changed mid-request.
        fun check() {
            if (
                auth.generation != startGeneration ||
                (checksTeam && currentTeamId() != startTeamId)
            ) {
                throw CancellationException("Account or team changed")
            }
        }

        val token = auth.validAccessToken()
            ?: throw ApiException("AUTHENTICATION_EXPIRED", "请先登录")
        check()
        // Round-tripping through a string builds a new object, so putting "action" leaves the
        // caller's payload untouched. An "action" key already in the payload is overwritten.
        val body = JSONObject(payload.toString())
            .put("action", action)
            .toString()
        val response = try {
            request(function, body, token)
        } catch (e: ApiException) {
            // Errors other than 401 are rethrown unchanged, and deleteAccount gets no renewal even
            // on a 401.
            if (e.code != "HTTP_401" || action == "deleteAccount") throw e
            check()
            // Passes the token that was just rejected, and a null result ends the call as expired.
            val renewed = auth.validAccessToken(token)
                ?: throw ApiException("AUTHENTICATION_EXPIRED", "请重新登录")
            check()
            try {
                request(function, body, renewed)
            } catch (again: ApiException) {
                // A second 401 after renewal is reported as an expired login, and any other error
                // passes through as is.
                if (again.code == "HTTP_401") {
                    throw ApiException(
                        "AUTHENTICATION_EXPIRED",
                        "登录状态已失效，请重新登录"
                    )
                }
                throw again
            }
        }
        return finish(response, startGeneration, checksTeam, startTeamId)
    }

    private fun finish(
        response: JSONObject,
        startGeneration: Long,
        checksTeam: Boolean,
        startTeamId: String?
    ): JSONObject {
        // The same check as in call, repeated after the response arrives so that a result
        // belonging to an old account or team is dropped.
        if (
            auth.generation != startGeneration ||
            (checksTeam && currentTeamId() != startTeamId)
        ) {
            throw CancellationException("Account or team changed")
        }
        // The envelope may be nested under "result" or be the whole response. A missing "success"
        // reads as false and is treated as a failure.
        val result = response.optJSONObject("result") ?: response
        if (!result.optBoolean("success")) {
            val error = result.optJSONObject("error")
            // retryable defaults to true only when there is no error object at all. An error
            // object without that key gives false.
            throw ApiException(
                error?.optString("code")?.takeIf(String::isNotBlank) ?: "INTERNAL_ERROR",
                error?.optString("message")?.takeIf(String::isNotBlank) ?: "服务暂时不可用，请稍后重试",
                error?.optBoolean("retryable") ?: true
            )
        }
        // Non-object data is wrapped, so data 5 becomes {"value":5}. Absent data puts null, which
        // leaves an empty object.
        return result.optJSONObject("data") ?: JSONObject().put("value", result.opt("data"))
    }

    private suspend fun request(
        function: String,
        body: String,
        token: String
    ): JSONObject {
        transport?.let { return it(function, body, token) }
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val endpoint =
                    "${AppContract.GATEWAY}/v1/functions/$function"
                connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // 15 s to connect, 20 s to read.
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // On an error status the body is read but not used. For example, 503 becomes a
                // retryable HTTP_503, while 404 becomes a non-retryable HTTP_404.
                val stream = if (code in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) {
                    throw ApiException(
                        "HTTP_$code",
                        "云服务暂时不可用，请稍后重试",
                        code >= 500
                    )
                }
                // An empty or malformed body becomes INVALID_RESPONSE.
                runCatching { JSONObject(text) }.getOrElse {
                    throw ApiException(
                        "INVALID_RESPONSE",
                        "服务器返回了无法识别的数据，请稍后再试",
                        true
                    )
                }
            } catch (e: ApiException) {
                throw e
            } catch (_: UnknownHostException) {
                // The specific socket exceptions are caught before the general IOException. Three
                // of them share NETWORK_UNAVAILABLE.
                throw ApiException(
                    "NETWORK_UNAVAILABLE",
                    "网络连接失败，请检查 Wi-Fi 或移动数据后重试",
                    true
                )
            } catch (_: SocketTimeoutException) {
                throw ApiException("NETWORK_TIMEOUT", "网络连接超时，请稍后重试", true)
            } catch (_: ConnectException) {
                throw ApiException(
                    "NETWORK_UNAVAILABLE",
                    "网络连接失败，请检查 Wi-Fi 或移动数据后重试",
                    true
                )
            } catch (_: NoRouteToHostException) {
                throw ApiException(
                    "NETWORK_UNAVAILABLE",
                    "网络连接失败，请检查 Wi-Fi 或移动数据后重试",
                    true
                )
            } catch (_: IOException) {
                throw ApiException("NETWORK_ERROR", "网络请求失败，请检查网络后重试", true)
            } finally {
                // Runs on every outcome. The connection is still null if building the URL or
                // opening it failed.
                connection?.disconnect()
            }
        }
    }
}

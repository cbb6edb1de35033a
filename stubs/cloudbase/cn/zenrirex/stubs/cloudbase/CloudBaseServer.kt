// Stand-in for the CloudBase back end (not the real service): a small replacement server on
// 127.0.0.1 (JDK HTTP server, a free port, data in memory) answering the app's REST auth calls,
// the avatar upload and the "auth", "team" and "schedule" cloud functions.
package cn.zenrirex.stubs.cloudbase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudBaseServer private constructor(private val http: HttpServer) {
    val accounts = Accounts { url }
    val teams = TeamFunction(accounts)
    val schedules = ScheduleFunction(teams)
    private val functions: Map<String, CloudFunction> = mapOf("auth" to accounts, "team" to teams, "schedule" to schedules)

    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The last SMS code "sent" to a phone ("+86 13800000000" or "13800000000"), or null. */
    fun lastCode(phone: String): String? = synchronized(this) { accounts.lastCode(phone) }

    /** Ends the sessions of the user with this phone, as an expired sign-in would. */
    fun revokeSessions(phone: String) = synchronized(this) { accounts.revokeSessions(phone) }

    fun stop() = http.stop(0)

    private class Reply(val status: Int, val body: Any)

    private fun route(exchange: HttpExchange, data: ByteArray): Reply {
        val path = exchange.requestURI.path.trimStart('/')
        val method = exchange.requestMethod
        val authorization = exchange.requestHeaders.getFirst("Authorization")
        val text = String(data, Charsets.UTF_8)
        return when {
            path.startsWith("auth/v1/") ->
                Reply(200, accounts.rest(method, path.removePrefix("auth/v1/"), if (text.isBlank()) JSONObject() else JSONObject(text), authorization))
            method == "POST" && path == "v1/storages/get-objects-upload-info" -> Reply(200, accounts.uploadInfo(JSONArray(text), authorization))
            method == "PUT" && path.startsWith("upload/") -> {
                accounts.upload(path.removePrefix("upload/"), exchange.requestHeaders::getFirst, data)
                Reply(200, JSONObject())
            }
            method == "POST" && path.startsWith("v1/functions/") -> {
                val function = functions[path.removePrefix("v1/functions/")] ?: return Reply(404, error("FUNCTION_NOT_FOUND", "云函数不存在"))
                val user = accounts.userFor(authorization) ?: return Reply(401, error("UNAUTHENTICATED", "登录状态已失效，请重新登录"))
                val body = JSONObject(text)
                val result = try {
                    JSONObject().put("success", true).put("data", function.handle(user.id, body.optString("action"), body))
                } catch (e: FunctionException) {
                    JSONObject().put("success", false).put("error", error(e.code, e.message.orEmpty()).put("retryable", e.retryable))
                }
                Reply(200, JSONObject().put("result", result))
            }
            else -> throw AuthError(404, "not_found", "接口不存在")
        }
    }

    private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val data = exchange.requestBody.readBytes()
            synchronized(this) { route(exchange, data) }
        } catch (e: AuthError) {
            Reply(e.status, JSONObject().put("error", e.error).put("error_description", e.message))
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("error", "invalid_request").put("error_description", "请求格式错误"))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, JSONObject().put("error", "internal_error").put("error_description", "服务暂时不可用，请稍后重试"))
        }
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server on 127.0.0.1 at a free port. */
        fun start(): CloudBaseServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = CloudBaseServer(http)
            http.createContext("/", server::serve)
            http.start()
            return server
        }
    }
}

/** Runs the server alone and prints its port; SMS codes are printed as they are "sent". */
fun main() {
    val server = CloudBaseServer.start()
    println(server.port)
    println("CloudBase stand-in listening on ${server.url} (set -Dcn.zenrirex.gateway=${server.url})")
}

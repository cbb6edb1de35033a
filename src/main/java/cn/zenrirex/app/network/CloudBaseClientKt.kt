/*
 * Helpers for the network client: wrapping a call so low-level I/O failures come out as
 * ApiException values with user-facing messages, classifying refresh error codes, checking a new
 * password, and reading whether an account has a password from a JSON reply. Each check reports
 * failure by throwing ApiException with a code string, and only withSafeNetworkErrors touches the
 * network.
 */
@file:JvmName("CloudBaseClientKt")

package cn.zenrirex.app.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Catch order matters: the four specific exceptions are IOException subclasses, so they must come
 * before the IOException catch. Anything that is not an IOException passes through unchanged.
 */
inline fun <T> withSafeNetworkErrors(block: () -> T): T =
    try {
        block()
    } catch (error: ApiException) {
        // Rethrown as-is so an ApiException raised inside block keeps its own code and message.
        throw error
    } catch (error: UnknownHostException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: SocketTimeoutException) {
        throw ApiException("NETWORK_TIMEOUT", "网络连接超时，请稍后重试", true)
    } catch (error: ConnectException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: NoRouteToHostException) {
        throw ApiException("NETWORK_UNAVAILABLE", "网络连接失败，请检查 Wi-Fi 或移动数据后重试", true)
    } catch (error: IOException) {
        throw ApiException("NETWORK_ERROR", "网络请求失败，请检查网络后重试", true)
    }

/**
 * The match ignores case, so "INVALID_GRANT" and "Auth_HTTP_401" both return true.
 */
fun isRejectedRefresh(code: String): Boolean =
    code.lowercase() in setOf("invalid_grant", "unauthenticated", "auth_http_401")

fun validatePassword(password: String, confirmation: String) {
    // Example: "Abcdef1!" passes with 8 characters, upper A, lower b, digit 1 and '!' as the
    // non-letter. A space also counts as the special character.
    val strong = password.length in 8..64 &&
        password.any(Char::isUpperCase) &&
        password.any(Char::isLowerCase) &&
        password.any(Char::isDigit) &&
        password.any { !it.isLetterOrDigit() }
    // Strength is checked before the match, so a weak password reports PASSWORD_INVALID even when
    // the confirmation differs.
    if (!strong) {
        throw ApiException("PASSWORD_INVALID", "密码需为8–64位，包含大写字母、小写字母、数字和特殊字符")
    }
    if (password != confirmation) {
        throw ApiException("PASSWORD_MISMATCH", "两次输入的密码不一致")
    }
}

/**
 * Returns true or false when the reply says so, and null when unknown. The fields are read from a
 * "data" object if there is one, else from the root. A number maps 0 to false and any other value
 * to true. An unrecognised string such as "yes" returns null without trying the timestamp.
 */
fun passwordState(json: JSONObject): Boolean? {
    val data = json.optJSONObject("data") ?: json
    val explicit = data.opt("has_password")
    when (explicit) {
        is Boolean -> return explicit
        is Number -> return explicit.toInt() != 0
        is String -> when (explicit.lowercase()) {
            "true", "1" -> return true
            "false", "0" -> return false
            else -> return null
        }
    }
    // org.json's optString turns a JSON null into the text "null", so the isNull check stops that
    // being read as a timestamp.
    if (!data.optString("password_updated_at").isNullOrBlank() && !data.isNull("password_updated_at")) {
        return true
    }
    return null
}

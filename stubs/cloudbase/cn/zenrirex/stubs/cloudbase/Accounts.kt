// Stand-in for the CloudBase back end (not the real service): accounts, the plain SMS / password
// sign-in, tokens, avatar uploads and the "auth" cloud function, all kept in memory.
package cn.zenrirex.stubs.cloudbase

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** A REST auth error: answered as HTTP [status] with {"error","error_description"}. */
class AuthError(val status: Int, val error: String, description: String) : Exception(description)

private val random = SecureRandom()

internal fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

class Accounts(private val baseUrl: () -> String) : CloudFunction {
    class User(val id: String, val phone: String) {
        var passwordHash: String? = null
        var nickname = ""
        var avatarFileId = ""
        var passwordCode: Code? = null
        val avatarPaths = mutableSetOf<String>()
    }

    class Code(val value: String, val expiresAt: Instant)

    private class Verification(val phone: String, val code: Code)
    private class Session(val userId: String, val accessToken: String, val refreshToken: String, val expiresAt: Instant)
    private class Upload(val userId: String, val authorization: String, val token: String, val fileId: String, val objectId: String) {
        var data: ByteArray? = null
    }

    private val users = LinkedHashMap<String, User>()
    private val verifications = HashMap<String, Verification>()
    private val verificationTokens = HashMap<String, Verification>()
    private val sessions = ArrayList<Session>()
    private val uploads = HashMap<String, Upload>()
    private val lastCodes = HashMap<String, String>()

    /** The last code "sent" to a phone, written as "+86 13800000000" or "13800000000". */
    @Synchronized
    fun lastCode(phone: String): String? = lastCodes[normalize(phone)]

    /** Ends every session of the user with this phone: its access and refresh tokens stop working. */
    @Synchronized
    fun revokeSessions(phone: String) {
        val user = byPhone(normalize(phone)) ?: return
        sessions.removeAll { it.userId == user.id }
    }

    fun user(id: String): User? = users[id]

    fun nickname(userId: String): String = users[userId]?.nickname.orEmpty()

    /** The user an "Authorization: Bearer <access token>" header belongs to, or null. */
    fun userFor(authorization: String?): User? {
        val token = authorization?.removePrefix("Bearer ")?.trim().orEmpty()
        val session = sessions.firstOrNull { it.accessToken == token && it.expiresAt.isAfter(Instant.now()) }
        return session?.let { users[it.userId] }
    }

    private fun normalize(phone: String): String {
        val digits = phone.filter(Char::isDigit)
        return "+86 " + if (digits.length == 13 && digits.startsWith("86")) digits.drop(2) else digits
    }

    private fun byPhone(phone: String) = users.values.firstOrNull { it.phone == phone }

    private fun send(phone: String, minutes: Long = 10): Code {
        val code = Code(digits(6), Instant.now().plus(Duration.ofMinutes(minutes)))
        lastCodes[phone] = code.value
        // In this stub the code is printed and stored in lastCodes, where tests read it, unlike
        // CloudBase, which sends it to the phone by SMS.
        println("[CloudBase stand-in] SMS to $phone: verification code ${code.value}")
        return code
    }

    private fun hash(user: User, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("${user.id}:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun tokens(user: User): JSONObject {
        val session = Session(user.id, hex(32), hex(32), Instant.now().plusSeconds(TOKEN_SECONDS))
        sessions += session
        return JSONObject().put("token_type", "Bearer").put("access_token", session.accessToken)
            .put("refresh_token", session.refreshToken).put("expires_in", TOKEN_SECONDS).put("sub", user.id)
    }

    private fun takeVerificationToken(body: JSONObject): String {
        val verified = verificationTokens.remove(body.optString("verification_token"))
        if (verified == null || verified.code.expiresAt.isBefore(Instant.now())) {
            throw AuthError(400, "invalid_verification_token", "验证已失效，请重新获取验证码")
        }
        return verified.phone
    }

    private fun phoneOf(body: JSONObject, key: String): String {
        val phone = body.optString(key)
        if (!Regex("^\\+86 1\\d{10}$").matches(phone)) throw AuthError(400, "invalid_phone_number", "请输入正确的中国大陆手机号")
        return phone
    }

    /** The REST auth endpoints under auth/v1/ ([path] without that prefix). */
    fun rest(method: String, path: String, body: JSONObject, authorization: String?): JSONObject = when ("$method $path") {
        "POST verification" -> {
            val phone = phoneOf(body, "phone_number")
            val id = hex(16)
            verifications[id] = Verification(phone, send(phone))
            JSONObject().put("verification_id", id).put("is_user", byPhone(phone) != null).put("expires_in", 600)
        }
        "POST verification/verify" -> {
            val pending = verifications[body.optString("verification_id")]
            if (pending == null || pending.code.expiresAt.isBefore(Instant.now())) {
                throw AuthError(400, "verification_expired", "验证码已过期，请重新获取")
            }
            if (pending.code.value != body.optString("verification_code")) throw AuthError(400, "invalid_verification_code", "验证码错误，请重新输入")
            verifications.remove(body.optString("verification_id"))
            val token = hex(32)
            verificationTokens[token] = pending
            JSONObject().put("verification_token", token).put("expires_in", 600)
        }
        "POST signup" -> {
            val phone = takeVerificationToken(body)
            if (phone != phoneOf(body, "phone_number")) throw AuthError(400, "invalid_verification_token", "验证信息与手机号不符，请重新获取验证码")
            if (byPhone(phone) != null) throw AuthError(400, "user_already_exists", "该手机号已注册，请直接登录")
            val user = User(hex(16), phone)
            users[user.id] = user
            body.optString("password").takeIf(String::isNotEmpty)?.let { user.passwordHash = hash(user, it) }
            tokens(user)
        }
        "POST signin" -> if (body.has("verification_token")) {
            tokens(byPhone(takeVerificationToken(body)) ?: throw AuthError(400, "user_not_found", "该手机号尚未注册"))
        } else {
            val user = byPhone(phoneOf(body, "username")) ?: throw AuthError(400, "user_not_found", "该手机号尚未注册，请使用验证码登录")
            val stored = user.passwordHash ?: throw AuthError(400, "password_not_set", "该手机号尚未设置密码")
            if (stored != hash(user, body.optString("password"))) throw AuthError(400, "invalid_password", "手机号或密码错误")
            tokens(user)
        }
        "POST reset" -> {
            val phone = takeVerificationToken(body)
            if (phone != phoneOf(body, "phone_number")) throw AuthError(400, "invalid_verification_token", "验证信息与手机号不符，请重新获取验证码")
            val user = byPhone(phone) ?: throw AuthError(400, "user_not_found", "该手机号尚未注册")
            user.passwordHash = hash(user, body.optString("new_password"))
            JSONObject()
        }
        "POST token" -> {
            if (body.optString("grant_type") != "refresh_token") throw AuthError(400, "unsupported_grant_type", "不支持的授权方式")
            val session = sessions.firstOrNull { it.refreshToken == body.optString("refresh_token") }
                ?: throw AuthError(400, "invalid_grant", "登录状态已失效，请重新登录")
            // The refresh token is used once: the old pair ends and a new pair is handed out.
            sessions -= session
            tokens(users.getValue(session.userId))
        }
        "GET user/me" -> {
            val user = signedIn(authorization)
            JSONObject().put("sub", user.id).put("phone_number", user.phone).put("name", user.nickname)
                .put("picture", user.avatarFileId).put("has_password", user.passwordHash != null)
        }
        "POST user/reauthenticate" -> {
            val user = signedIn(authorization)
            user.passwordCode = send(user.phone, 5)
            JSONObject()
        }
        "PATCH user/password" -> {
            val user = signedIn(authorization)
            val code = user.passwordCode
            if (code == null || code.expiresAt.isBefore(Instant.now())) throw AuthError(400, "verification_expired", "验证码已过期，请重新获取")
            if (code.value != body.optString("verify_code")) throw AuthError(400, "invalid_verification_code", "验证码错误，请重新输入")
            if (body.optString("new_password") != body.optString("confirm_password")) throw AuthError(400, "password_mismatch", "两次输入的密码不一致")
            user.passwordHash = hash(user, body.optString("new_password"))
            user.passwordCode = null
            JSONObject()
        }
        else -> throw AuthError(404, "not_found", "接口不存在")
    }

    private fun signedIn(authorization: String?): User =
        userFor(authorization) ?: throw AuthError(401, "unauthenticated", "登录状态已失效，请重新登录")

    /** v1/storages/get-objects-upload-info: one upload ticket per {"object_id"} the user prepared. */
    fun uploadInfo(objects: JSONArray, authorization: String?): JSONArray {
        val user = signedIn(authorization)
        val reply = JSONArray()
        for (i in 0 until objects.length()) {
            val objectId = objects.optJSONObject(i)?.optString("object_id").orEmpty()
            if (objectId !in user.avatarPaths) {
                reply.put(JSONObject().put("object_id", objectId).put("code", "PERMISSION_DENIED").put("message", "无权上传该文件"))
                continue
            }
            val upload = Upload(user.id, "q-sign-" + hex(20), hex(24), hex(16), "cloud://zenrirex-stand-in/$objectId")
            uploads[objectId] = upload
            // The upload URL points back at this stub's own server under /upload/, unlike
            // CloudBase, which hands out an object-storage URL.
            reply.put(
                JSONObject().put("object_id", objectId).put("upload_url", "${baseUrl()}/upload/$objectId")
                    .put("authorization", upload.authorization).put("token", upload.token)
                    .put("cloud_object_meta", upload.fileId).put("cloud_object_id", upload.objectId)
            )
        }
        return reply
    }

    /** The PUT to an upload URL: the headers must carry the ticket handed out for that object. */
    fun upload(objectPath: String, headers: (String) -> String?, data: ByteArray) {
        val upload = uploads[objectPath]
        if (upload == null || headers("Authorization") != upload.authorization ||
            headers("X-Cos-Security-Token") != upload.token || headers("X-Cos-Meta-Fileid") != upload.fileId
        ) throw AuthError(403, "access_denied", "上传凭证无效")
        upload.data = data
    }

    private fun session(user: User): JSONObject = JSONObject()
        .put("status", if (user.nickname.isBlank()) "PROFILE_REQUIRED" else "AUTHENTICATED")
        .put(
            "user",
            JSONObject().put("nickname", user.nickname).put("avatarFileId", user.avatarFileId)
                .put("maskedPhone", user.phone.takeLast(11).let { it.take(3) + "****" + it.takeLast(4) })
        )

    private fun nicknameOf(body: JSONObject): String {
        val nickname = body.optString("nickname").trim()
        if (nickname.isEmpty() || nickname.length > NICKNAME) throw FunctionException("NICKNAME_INVALID", "昵称需为1-${NICKNAME}个字")
        return nickname
    }

    /** The "auth" cloud function. */
    override fun handle(userId: String, action: String, body: JSONObject): JSONObject {
        val user = users.getValue(userId)
        return when (action) {
            "getSession", "bindAppIdentity" -> session(user)
            "updateNickname" -> session(user.apply { nickname = nicknameOf(body) })
            "prepareAvatarUpload" -> {
                val path = "user-avatars/${user.id}/${hex(16)}.avatar"
                user.avatarPaths += path
                JSONObject().put("cloudPath", path).put("maxBytes", 5 * 1024 * 1024)
            }
            "completeProfile" -> {
                val nickname = nicknameOf(body)
                val avatar = body.optString("avatarFileId")
                if (avatar.isNotEmpty() && uploads.values.none { it.userId == user.id && it.objectId == avatar && it.data != null }) {
                    throw FunctionException("AVATAR_INVALID", "头像未上传成功，请重试或跳过")
                }
                user.nickname = nickname
                if (avatar.isNotEmpty()) user.avatarFileId = avatar
                session(user)
            }
            else -> throw FunctionException("ACTION_NOT_FOUND", "不支持的操作：$action")
        }
    }

    private companion object {
        const val TOKEN_SECONDS = 7200L
        const val NICKNAME = 20
    }
}

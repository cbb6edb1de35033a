/*
 * Runs phone-number sign-in against an auth gateway and keeps the resulting tokens through
 * injected load/store/clear callbacks. sendCode records a pending verification; signIn verifies
 * the code, then signs in, signs up, or resets the password and signs in; saveTokenResponse stores
 * the tokens. Authenticated calls go through authenticatedRequest, which gets a token from
 * validAccessToken (refreshing under a mutex) and retries once on a 401-style error. A generation
 * counter, raised by beginLogin and signOut, lets in-flight work notice an account change and
 * abort before writing state. Requests use the injected transport when present, otherwise
 * gatewayRequest.
 */
package cn.zenrirex.app.network

import android.content.Context
import cn.zenrirex.app.core.AppContract
import cn.zenrirex.app.privacy.InstallationIdentity
import cn.zenrirex.app.privacy.PrivacyConsentStore
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * transport, when non-null, replaces the network path for every call made through request; now is
 * the clock used for expiry checks; a null consent skips the consent checks, and hasPrivacyConsent
 * then reports true.
 */
class CloudBaseClient(
    private val loadTokens: () -> AuthTokens?,
    private val storeTokens: (AuthTokens) -> Unit,
    private val clearTokens: () -> Unit,
    private val deviceId: String,
    private val transport: (suspend (String, String, JSONObject?, String?) -> JSONObject)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    private val consent: PrivacyConsentStore? = null,
    internal val deviceIdentity: () -> String = { deviceId }
) {
    // deviceId is left empty here because deviceIdentity is supplied by InstallationIdentity
    // instead.
    private constructor(context: Context, tokens: TokenStore, consent: PrivacyConsentStore) : this(
        loadTokens = tokens::load,
        storeTokens = tokens::save,
        clearTokens = tokens::clear,
        deviceId = "",
        consent = consent,
        deviceIdentity = InstallationIdentity(context, consent)::get
    )

    constructor(context: Context) : this(
        context.applicationContext,
        TokenStore(context),
        PrivacyConsentStore(context.applicationContext)
    )
    // Set only by sendCode and cleared by a successful signIn or by signOut; signIn rejects any
    // verification id that does not match it.
    private var pending: PendingVerification? = null
    // Operations capture this value at their start and compare it later, so a beginLogin or
    // signOut during a network call makes their results be discarded.
    @Volatile var generation = 0L
        private set
    // Serialises refreshes: a second caller waiting here finds the token the first caller stored
    // and returns it without refreshing again.
    private val refreshMutex = Mutex()
    // Guards generation increments together with token writes and clears, so a store cannot
    // interleave with signOut.
    private val identityLock = Any()

    val hasPrivacyConsent: Boolean get() = consent?.accepted ?: true
    fun acceptPrivacyPolicy() { consent?.accept() }

    // An account switch surfaces as a CancellationException rather than as an ApiException.
    private fun assertGeneration(expected: Long) { if (generation != expected) throw CancellationException("Account changed") }
    fun beginLogin() = synchronized(identityLock) { generation += 1 }

    suspend fun sendCode(rawPhone: String): String {
        // Non-digits are stripped first, so "138 0013 8000" becomes 13800138000: 11 digits
        // starting with 1, which passes.
        val phone = rawPhone.filter(Char::isDigit)
        if (!Regex("^1\\d{10}$").matches(phone)) throw ApiException("PHONE_INVALID", "请输入正确的中国大陆手机号")
        val epoch = generation
        val body = JSONObject().put("target", "ANY").put("phone_number", "+86 $phone")
        val response = request("auth/v1/verification", body)
        val id = response.optString("verification_id").ifBlank{throw ApiException("INVALID_RESPONSE","服务器返回了无法识别的数据，请稍后再试",true)}
        assertGeneration(epoch)
        pending = PendingVerification(id, "+86 $phone", response.optBoolean("is_user"))
        return id
    }

    private fun normalizedPhone(rawPhone: String): String {
        val digits = rawPhone.filter(Char::isDigit)
        if (!Regex("^1\\d{10}$").matches(digits)) throw ApiException("PHONE_INVALID", "请输入正确的中国大陆手机号")
        return "+86 $digits"
    }

    // With no password, an existing user signs in and a new user signs up. A password with a new
    // user is sent along with the signup. A password with an existing user goes through
    // auth/v1/reset, then a password signin.
    suspend fun signIn(verificationId: String, code: String, password: String? = null, confirmation: String? = null) {
        if (password != null) validatePassword(password, confirmation.orEmpty())
        if (!Regex("^\\d{6}$").matches(code)) throw ApiException("PHONE_CODE_INVALID", "请输入6位短信验证码")
        // After signOut or a new sendCode, an older verification id no longer matches pending and
        // is reported as expired.
        val session = pending?.takeIf { it.id == verificationId } ?: throw ApiException("PHONE_CODE_EXPIRED", "验证码会话已失效，请重新获取")
        val epoch = generation
        val verify = request("auth/v1/verification/verify", JSONObject().put("verification_id", verificationId).put("verification_code", code))
        assertGeneration(epoch)
        val verificationToken = verify.optString("verification_token").ifBlank{throw ApiException("INVALID_RESPONSE","验证码验证失败，请重新获取",true)}
        if (password == null || !session.isUser) {
            val body = JSONObject().put("verification_token", verificationToken)
            if (!session.isUser) body.put("phone_number", session.phone)
            if (password != null) body.put("password", password)
            val path = if (session.isUser) "auth/v1/signin" else "auth/v1/signup"
            saveTokenResponse(request(path, body), epoch)
        } else {
            request("auth/v1/reset", JSONObject().put("phone_number", session.phone).put("new_password", password).put("verification_token", verificationToken))
            assertGeneration(epoch)
            saveTokenResponse(request("auth/v1/signin", JSONObject().put("username", session.phone).put("password", password)), epoch)
        }
        // Cleared only after tokens are saved; if any step throws, pending stays, so the same
        // verification id can be retried.
        pending = null
    }

    suspend fun signInWithPassword(phone: String, password: String) {
        if (password.isEmpty()) throw ApiException("PASSWORD_REQUIRED", "请输入登录密码")
        val epoch = generation
        saveTokenResponse(request("auth/v1/signin", JSONObject().put("username", normalizedPhone(phone)).put("password", password)), epoch)
    }

    // With rejectedToken set, a stored token that differs from it means another caller already
    // refreshed, so it is returned as is. Otherwise a refresh happens when less than 120,000 ms
    // remain: with expiry at 10:00:00 and now 09:58:30, 90,000 < 120,000, so it refreshes.
    suspend fun validAccessToken(rejectedToken: String? = null): String? {
        consent?.requireAccepted()
        val epoch=generation
        refreshMutex.withLock {
            assertGeneration(epoch)
            val tokens = loadTokens() ?: return null
            if (rejectedToken != null && tokens.accessToken != rejectedToken) return tokens.accessToken
            if (rejectedToken==null && tokens.expiresAt - now() > 120_000) return tokens.accessToken
            try {
                val json = JSONObject().put("client_id","your-cloudbase-env-id").put("grant_type", "refresh_token").put("refresh_token", tokens.refreshToken)
                return saveTokenResponse(request("auth/v1/token",json),epoch).accessToken
            } catch (e: ApiException) {
                // The generation check under identityLock stops a failed refresh from clearing
                // tokens that belong to an account signed in meanwhile. Tokens are cleared only
                // for codes isRejectedRefresh accepts; other errors are rethrown with the tokens
                // kept.
                synchronized(identityLock){assertGeneration(epoch);if(isRejectedRefresh(e.code)){clearTokens();throw ApiException("AUTHENTICATION_EXPIRED","登录状态已失效，请重新登录")}}
                throw e
            }
        }
    }

    // Any running operation then fails its next assertGeneration.
    fun signOut() = synchronized(identityLock){generation+=1;pending=null;clearTokens()}

    private suspend fun authenticatedRequest(
        path:String,
        body:JSONObject?=null,
        method:String="POST"
    ):JSONObject{
        val epoch=generation
        val first=validAccessToken()?:throw ApiException("AUTHENTICATION_EXPIRED","请先登录")
        try{
            return request(path,body,method,first).also{assertGeneration(epoch)}
        }catch(e:ApiException){
            // Codes are lowercased first, so both "AUTH_HTTP_401" and "UNAUTHENTICATED" trigger
            // the single retry.
            if(e.code.lowercase(Locale.ROOT) !in setOf("auth_http_401","unauthenticated"))throw e
            assertGeneration(epoch)
            // Passing the rejected token forces a refresh unless another caller has already
            // replaced it.
            val fresh=validAccessToken(first)?:throw ApiException("AUTHENTICATION_EXPIRED","请重新登录")
            // runCatching also catches non-API throwables; those are rethrown unchanged, and only
            // a second auth failure becomes AUTHENTICATION_EXPIRED.
            return runCatching{request(path,body,method,fresh)}.getOrElse{
                val retry=it as? ApiException?:throw it
                if(retry.code.lowercase(Locale.ROOT) in setOf("auth_http_401","unauthenticated"))throw ApiException("AUTHENTICATION_EXPIRED","登录状态已失效，请重新登录")
                throw retry
            }.also{assertGeneration(epoch)}
        }
    }

    suspend fun hasPassword():Boolean?=passwordState(authenticatedRequest("auth/v1/user/me",method="GET"))

    suspend fun sendPasswordCode(){authenticatedRequest("auth/v1/user/reauthenticate",JSONObject().put("verify_opt","phone_code"))}

    suspend fun setPassword(password:String,confirmation:String,code:String){
        validatePassword(password,confirmation)
        if(!Regex("^\\d{6}$").matches(code))throw ApiException("PHONE_CODE_INVALID","请输入6位短信验证码")
        authenticatedRequest("auth/v1/user/password",JSONObject().put("new_password",password).put("confirm_password",confirmation).put("verify_code",code),"PATCH")
    }

    // The upload runs on the IO dispatcher, so the blocking connection in requestAuthorized stays
    // off the caller's thread.
    suspend fun uploadAvatar(data:ByteArray,cloudPath:String):String = withContext(Dispatchers.IO) {
        uploadAvatarToCloud(data,cloudPath)
    }

    // expires_in is in seconds: 7200 gives now + 7,200,000 ms. A missing expires_in yields 0, so
    // expiresAt equals now and the response is rejected.
    private fun saveTokenResponse(json: JSONObject, epoch: Long): AuthTokens = synchronized(identityLock) {
        assertGeneration(epoch)
        val tokens=AuthTokens(json.optString("access_token"),json.optString("refresh_token"),now()+json.optLong("expires_in")*1000)
        if(tokens.accessToken.isBlank()||tokens.refreshToken.isBlank()||tokens.expiresAt<=now())throw ApiException("INVALID_RESPONSE","服务器返回了无法识别的数据，请稍后再试",true)
        storeTokens(tokens); tokens
    }

    private suspend fun request(
        path: String,
        body: JSONObject? = null,
        method: String = "POST",
        token: String? = null,
    ): JSONObject {
        // The consent check runs before any call, including calls through an injected transport.
        consent?.requireAccepted()
        transport?.let { return it(method, path, body, token) }
        return gatewayRequest(path, body, method, token)
    }

    // This is a blocking HttpURLConnection call. A non-2xx body is read from errorStream and then
    // discarded; the failure's retry flag is true only for status 500 and above.
    internal fun requestAuthorized(path: String, body: String, token: String): String = try {
        val connection = URL("${AppContract.GATEWAY}/$path").openConnection() as HttpURLConnection
        connection.requestMethod="POST"
        connection.connectTimeout=15_000
        connection.readTimeout=20_000
        connection.doOutput=true
        connection.setRequestProperty("Authorization","Bearer $token")
        connection.setRequestProperty("Content-Type","application/json")
        connection.setRequestProperty("Accept","application/json")
        connection.outputStream.use{it.write(body.toByteArray(Charsets.UTF_8))}
        val status = connection.responseCode
        val stream = if(status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use{it.readText()}.orEmpty()
        if(status !in 200..299) throw ApiException("AVATAR_UPLOAD_FAILED","暂时无法上传头像，请重试或跳过",status>=500)
        text
    } catch(e: ApiException) { throw e }
    catch(e: UnknownHostException) { throw ApiException("NETWORK_UNAVAILABLE","网络连接失败，请检查 Wi-Fi 或移动数据后重试",true) }
    catch(e: SocketTimeoutException) { throw ApiException("NETWORK_TIMEOUT","网络连接超时，请稍后重试",true) }
    catch(e: ConnectException) { throw ApiException("NETWORK_UNAVAILABLE","网络连接失败，请检查 Wi-Fi 或移动数据后重试",true) }
    catch(e: NoRouteToHostException) { throw ApiException("NETWORK_UNAVAILABLE","网络连接失败，请检查 Wi-Fi 或移动数据后重试",true) }
    catch(e: IOException) { throw ApiException("NETWORK_ERROR","网络请求失败，请检查网络后重试",true) }

    // phone holds the already prefixed form "+86 <digits>", used for signup, reset and password
    // signin.
    private data class PendingVerification(val id: String, val phone: String, val isUser: Boolean)
}

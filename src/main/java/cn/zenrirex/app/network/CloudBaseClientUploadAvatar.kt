/*
 * Uploads an avatar in two steps. Local checks (size up to 5 MB, i.e. 5,242,880 bytes, and path
 * shape) run before any network call. An access token is then used to ask the storage API for
 * upload credentials for cloudPath. The bytes are PUT straight to the returned URL with those
 * credentials as headers. On a 2xx status the cloud object id is returned; every failure surfaces
 * as an ApiException.
 */
package cn.zenrirex.app.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CloudBaseClient.uploadAvatarToCloud(data: ByteArray, cloudPath: String): String {
    if (data.isEmpty() || data.size > 5 * 1024 * 1024) {
        throw ApiException("AVATAR_INVALID", "头像文件无效或超过5MB")
    }
    // The path must be user-avatars/, 32 lowercase hex characters, a slash, 32 more, then .avatar.
    // Uppercase hex is rejected.
    if (!Regex("""^user-avatars/[a-f0-9]{32}/[a-f0-9]{32}\.avatar$""").matches(cloudPath)) {
        throw ApiException("AVATAR_INVALID", "头像上传路径无效")
    }
    val token = validAccessToken() ?: throw ApiException("AUTHENTICATION_EXPIRED", "请先登录")
    val upload = requestAuthorized(
        "v1/storages/get-objects-upload-info",
        JSONArray().put(JSONObject().put("object_id", cloudPath)).toString(),
        token
    )
    // Malformed JSON and an empty array both end in AVATAR_UPLOAD_FAILED rather than a parsing
    // exception.
    val metadata = runCatching { JSONArray(upload).optJSONObject(0) }.getOrNull()
        ?: throw ApiException("AVATAR_UPLOAD_FAILED", "暂时无法上传头像，请重试或跳过", true)
    val uploadUrl = metadata.optString("upload_url")
    val authorization = metadata.optString("authorization")
    val securityToken = metadata.optString("token")
    val fileId = metadata.optString("cloud_object_meta")
    val objectId = metadata.optString("cloud_object_id")
    // optString gives "" for absent keys, so a missing field shows up as blank. A "code" key is
    // treated as an error reply even if the other fields are present.
    if (metadata.has("code") || listOf(uploadUrl, authorization, securityToken, fileId, objectId).any { it.isBlank() }) {
        throw ApiException("AVATAR_UPLOAD_FAILED", "暂时无法上传头像，请重试或跳过", true)
    }
    return withSafeNetworkErrors {
        val connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Authorization", authorization)
            setRequestProperty("X-Cos-Security-Token", securityToken)
            setRequestProperty("X-Cos-Meta-Fileid", fileId)
            // The content type is always image/jpeg, whatever the bytes are.
            setRequestProperty("Content-Type", "image/jpeg")
        }
        // The body must be written and its stream closed before responseCode is read, because that
        // read sends the request.
        connection.outputStream.use { it.write(data) }
        val code = connection.responseCode
        connection.disconnect()
        if (code !in 200..299) {
            throw ApiException("AVATAR_UPLOAD_FAILED", "头像上传失败，请重试或跳过", true)
        }
        // The returned value is cloud_object_id; the cloud_object_meta value was only sent as a
        // header.
        objectId
    }
}

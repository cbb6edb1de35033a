/*
 * Immutable pair of access and refresh tokens with their expiry held as a Long.
 */
package cn.zenrirex.app.network

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
)

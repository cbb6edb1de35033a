/*
 * Pairs an AuthStatus with the user's display data, which may be null.
 */
package cn.zenrirex.app.core

data class AuthSession(
    val status: AuthStatus,
    val user: UserDisplay?,
)

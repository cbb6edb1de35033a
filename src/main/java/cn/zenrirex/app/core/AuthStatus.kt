/*
 * The three sign-in states an AuthSession can carry.
 */
package cn.zenrirex.app.core

enum class AuthStatus {
    SIGNED_OUT,
    PROFILE_REQUIRED,
    AUTHENTICATED,
}

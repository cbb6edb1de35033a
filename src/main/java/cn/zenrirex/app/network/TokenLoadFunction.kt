/*
 * Wraps TokenStore as a () -> AuthTokens? returning store.load(), which may be null.
 */
package cn.zenrirex.app.network

private class TokenLoadFunction(private val store: TokenStore) : () -> AuthTokens? {
    override fun invoke(): AuthTokens? = store.load()
}

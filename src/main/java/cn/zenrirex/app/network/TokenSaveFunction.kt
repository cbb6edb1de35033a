/*
 * Wraps TokenStore as an (AuthTokens) -> Unit that passes each argument to store.save.
 */
package cn.zenrirex.app.network

private class TokenSaveFunction(private val store: TokenStore) : (AuthTokens) -> Unit {
    override fun invoke(tokens: AuthTokens) = store.save(tokens)
}

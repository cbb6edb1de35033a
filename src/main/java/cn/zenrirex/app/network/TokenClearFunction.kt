/*
 * Wraps TokenStore as a () -> Unit that calls store.clear() when invoked.
 */
package cn.zenrirex.app.network

private class TokenClearFunction(private val store: TokenStore) : () -> Unit {
    override fun invoke() = store.clear()
}

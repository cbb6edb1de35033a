/*
 * A function object that ignores its argument and always returns null.
 */
package cn.zenrirex.app.ui

object ItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

/*
 * Supplies the current wall-clock time in milliseconds as a () -> Long.
 */
package cn.zenrirex.app.network

private object CurrentTimeMillisFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

/*
 * A content-type function that returns null for any input, so every item gets the same null type.
 */
package cn.zenrirex.app.ui

object ScheduleItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}

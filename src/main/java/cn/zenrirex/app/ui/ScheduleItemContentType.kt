/*
 * Turns a per-schedule content-type function into an index-based one by applying it to
 * items[index].
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.core.Schedule

class ScheduleItemContentType(
    private val contentType: (Schedule) -> Any?,
    private val items: List<Schedule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns a per-schedule key function into an index-based one, returning key(items[index]).
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.core.Schedule

class ScheduleItemKey(
    private val key: (Schedule) -> Any,
    private val items: List<Schedule>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

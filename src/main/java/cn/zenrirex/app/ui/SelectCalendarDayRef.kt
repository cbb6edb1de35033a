/*
 * Forwards a chosen LocalDate to AppState.selectCalendarDay as a one-argument callback object.
 */
package cn.zenrirex.app.ui

import cn.zenrirex.app.AppState
import java.time.LocalDate

internal class SelectCalendarDayRef(private val receiver: AppState) : (LocalDate) -> Unit {
    override fun invoke(day: LocalDate) {
        receiver.selectCalendarDay(day)
    }
}

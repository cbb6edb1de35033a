/*
 * Builds the per-index item lambda for a lazy schedule list. Opening a card and performing a card
 * action are both sent to AppState with that schedule's id, and the card's pending flag comes from
 * UiState.pendingScheduleIds.
 */
package cn.zenrirex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.zenrirex.app.AppState
import cn.zenrirex.app.UiState
import cn.zenrirex.app.core.Schedule

/**
 * The index is read with items[index], so it must lie within items; an index past the end throws.
 */
class ScheduleItemContent(
    private val items: List<Schedule>,
    private val store: AppState,
    private val state: UiState,
) {
    // Item content for the schedule list: one swipe card per schedule.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val schedule = items[index]
        ScheduleSwipeCard(
            schedule = schedule,
            onOpen = {
                store.openCalendarSchedule(schedule.scheduleId)
            },
            pending = state.pendingScheduleIds.contains(schedule.scheduleId),
            onAction = ({ action: ScheduleCardAction ->
                store.performScheduleAction(schedule.scheduleId, action)
            }),
        )
    }
}

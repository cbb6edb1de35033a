/*
 * Immutable snapshot of notification screen state. Every field has a default, so a bare instance
 * means idle with no data.
 */
package cn.zenrirex.app.notifications

data class NotificationState(val notices: List<ReminderNotice> = emptyList(), val loading: Boolean = false, val error: String? = null, val quota: String? = null, val pendingId: String? = null, val target: NotificationTarget? = null, val selected: ReminderNotice? = null, val opening: Boolean = false, val openError: String? = null, val pushMessage: String? = null, val registering: Boolean = false)

/*
 * Pairs a team id with a Schedule. Equality compares both fields.
 */
package cn.zenrirex.app.notifications

import cn.zenrirex.app.core.Schedule

data class NotificationTarget(val teamId: String, val schedule: Schedule)

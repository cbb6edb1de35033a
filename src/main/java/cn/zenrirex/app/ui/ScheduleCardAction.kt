/*
 * Enumerates three card actions in ordinal order: Complete, Restore, Delete.
 */
package cn.zenrirex.app.ui

enum class ScheduleCardAction { Complete, Restore, Delete }

/*
 * Pairs a role's id and name with its categories; commonCategoryIds is an empty list when not
 * given.
 */
package cn.zenrirex.app.core

data class ScheduleRole(
    val id: String,
    val name: String,
    val categories: List<Category>,
    val commonCategoryIds: List<String> = emptyList(),
)

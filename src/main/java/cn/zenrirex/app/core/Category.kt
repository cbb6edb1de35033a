/*
 * readOnly follows system, treating a null system flag as read-only.
 */
package cn.zenrirex.app.core

data class Category(
    val categoryId: String,
    val name: String,
    val color: String,
    val system: Boolean?,
) {
    val readOnly: Boolean
        get() = system ?: true
}

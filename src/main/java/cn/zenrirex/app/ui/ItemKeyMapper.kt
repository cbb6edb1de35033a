/*
 * Adapts a per-item key function to an index lookup over items.
 */
package cn.zenrirex.app.ui

class ItemKeyMapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

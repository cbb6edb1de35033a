/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package cn.zenrirex.app.ui

class ItemContentTypeMapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package cn.zenrirex.app.ui

// Default item key for the log list: no explicit key.
internal object LogItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}

package pro.dradedex.app.ui.servers

// Fallback lambda that yields null for every item.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null for every item, including null items, means no caller-supplied key or type
     * applies.
     */
    override fun invoke(item: Any?): Any? = null
}

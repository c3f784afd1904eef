package pro.dradedex.app.ui.servers

// Fallback lambda that yields null for every item.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item, including null items, means no caller-supplied content type
     * applies.
     */
    override fun invoke(item: Any?): Any? = null
}

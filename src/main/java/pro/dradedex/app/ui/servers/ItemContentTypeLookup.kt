/*
 * Adapts a per-location content-type function to an index lookup over items, so an out-of-range
 * index throws.
 */
package pro.dradedex.app.ui.servers

class ItemContentTypeLookup(
    private val contentType: (GeoLocation) -> Any?,
    private val items: List<GeoLocation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

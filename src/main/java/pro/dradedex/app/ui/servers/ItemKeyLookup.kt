/*
 * Turns a per-location key function into an index-based key lookup over items.
 */
package pro.dradedex.app.ui.servers

class ItemKeyLookup(
    private val key: (GeoLocation) -> Any,
    private val items: List<GeoLocation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

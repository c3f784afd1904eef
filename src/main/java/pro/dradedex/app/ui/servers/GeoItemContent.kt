/*
 * Builds a per-index row renderer for a lazy list of geo locations, marking the row whose country
 * code equals the selected code.
 */
package pro.dradedex.app.ui.servers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun geoItemContent(
    items: List<GeoLocation>,
    selectedCountryCode: String?,
    canSelectGeo: (GeoLocation) -> Boolean,
    handleGeoClick: (GeoLocation) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val location = items[index]
    GeoLocationRow(
        location = location,
        isSelected = location.countryCode == selectedCountryCode,
        accessible = canSelectGeo(location),
        onClick = { handleGeoClick(location) },
    )
}

/*
 * Holds one country's display data with its total and enabled preset counts.
 */
package pro.dradedex.app.ui.settings

internal data class CountrySummaryUi(
    val code: String,
    val flag: String,
    val name: String,
    val totalPresets: Int,
    val enabledPresets: Int
)

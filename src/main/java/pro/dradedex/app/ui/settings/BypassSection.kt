/*
 * Shows a read-only settings section that summarizes, for a fixed list of countries, how many
 * bypass presets are enabled, and opens the web cabinet when a country row is tapped.
 * BypassSection collects the view model's uiState and passes its policy and its enabled and
 * disabled preset id sets to countrySummaryForUi, which returns one summary per code in
 * BYPASS_COUNTRIES. SettingsSectionInline draws the header (icon, title, refresh button) and wraps
 * the rows in a card. The refresh button calls model.refresh(true), and the new state then flows
 * back through uiState.
 */
package pro.dradedex.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PublicOff
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes
import pro.dradedex.app.util.BrowserHelper

@Composable
fun BypassSection(model: BypassSettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    // collectAsState recomposes this section on every new uiState, so the country summaries below
    // are rebuilt from the latest policy and id sets each time.
    val state by model.uiState.collectAsState()
    SettingsSectionInline(
        title = "Bypass for local services",
        icon = Icons.Default.PublicOff,
        iconTint = DradeDexTheme.extendedColors.connected,
        trailing = {
            IconButton(onClick = { model.refresh(true) }) {
                AppRefreshIcon()
            }
        },
    ) {
            Text(
                "Tap a country to open detailed Bypass Policy settings in Web Cabinet.",
                modifier = Modifier.padding(VpnDimens.listItemPadding),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            val countries = countrySummaryForUi(state.policy, state.enabledPresetIds, state.disabledPresetIds)
            // A null policy gives zero totals for every country, so this hint shows. It also shows
            // when the policy holds presets only for countries outside BYPASS_COUNTRIES.
            if (countries.isEmpty() || countries.all { it.totalPresets == 0 }) {
                Text(
                    "No presets available yet. Tap refresh to retry.",
                    modifier = Modifier.padding(VpnDimens.listItemPadding),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                HorizontalDivider()
                countries.forEach { country ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // trimEnd('/') strips trailing slashes from AUTH_DOMAIN so exactly
                                // one slash comes before "dashboard". The country code goes in the
                                // query, and the fragment points the page at its bypass-policy
                                // part.
                                val url = "${BuildConfig.AUTH_DOMAIN.trimEnd('/')}/dashboard/settings?country=${country.code}#bypass-policy"
                                BrowserHelper.launchForOAuth(context, url, false)
                            }
                            .padding(VpnDimens.listItemPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            country.flag,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.width(VpnDimens.spacingSm))
                        // weight(1f) gives the name column all the width left over, which keeps
                        // the chevron pinned to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(
                                country.name,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // For example, if a country has 5 presets and 2 of their ids are in
                            // the effective enabled set, this reads "Enabled 2 of 5 categories".
                            Text(
                                "Enabled ${country.enabledPresets} of ${country.totalPresets} categories",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(Modifier.width(VpnDimens.spacingSm))
                        Icon(
                            Icons.Default.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // A divider follows each row, and one more sits above the list, so every row
                    // has a line above and below it.
                    HorizontalDivider()
                }
                Text(
                    "Mobile app is read-only for Bypass Policy. Changes are made only in Web Cabinet.",
                    modifier = Modifier.padding(VpnDimens.listItemPadding),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
    }
}

/**
 * Sets which countries appear and in what order. Presets for any other country code are ignored. A
 * new code here also needs cases in toCountryFlag and toCountryName, or it shows a white flag and
 * its raw code.
 */
private val BYPASS_COUNTRIES = listOf("RU", "CN", "IR")

// A preset counts as enabled only if it is not also in the disabled set.
private fun countrySummaryForUi(
    policy: BypassPolicyResponse?,
    enabledPresetIds: Set<String>,
    disabledPresetIds: Set<String>,
): List<CountrySummaryUi> {
    // With no policy, the function still returns one row per country but with zero counts, which
    // makes BypassSection show the empty hint.
    if (policy == null) {
        return BYPASS_COUNTRIES.map { code ->
            CountrySummaryUi(
                code = code,
                flag = code.toCountryFlag(),
                name = code.toCountryName(),
                enabledPresets = 0,
                totalPresets = 0,
            )
        }
    }
    // This is a set difference. For example, enabled {a, b} minus disabled {b} leaves {a}.
    val enabled = enabledPresetIds - disabledPresetIds
    // Uppercasing the preset's country makes "ru" and "RU" fall into the same group. groupBy keeps
    // the policy's order within each group.
    val presetsByCountry = policy.presets.groupBy { it.country.uppercase() }
    return BYPASS_COUNTRIES.map { code ->
        val countryPresets = presetsByCountry[code].orEmpty()
        CountrySummaryUi(
            code = code,
            flag = code.toCountryFlag(),
            name = code.toCountryName(),
            enabledPresets = countryPresets.count { preset -> preset.id in enabled },
            totalPresets = countryPresets.size,
        )
    }
}

/**
 * The else branch gives a white flag to any code without its own case.
 */
private fun String.toCountryFlag(): String = when (this) {
    "RU" -> "🇷🇺"
    "CN" -> "🇨🇳"
    "IR" -> "🇮🇷"
    else -> "🏳️"
}

/**
 * A code without a case is shown as the code itself.
 */
private fun String.toCountryName(): String = when (this) {
    "RU" -> "Russia"
    "CN" -> "China"
    "IR" -> "Iran"
    else -> this
}

/**
 * Lays out a header row with an icon, a title and an optional trailing slot, then places content
 * inside a full-width card, then adds bottom spacing.
 */
@Composable
private fun SettingsSectionInline(
    title: String,
    icon: ImageVector,
    iconTint: Color,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnDimens.spacing, vertical = VpnDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = iconTint)
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Because the title is weighted, the trailing content always sits at the header's
            // right edge.
            trailing()
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnDimens.spacing),
            shape = VpnShapes.serverCard,
        ) {
            content()
        }
        // Leaves a gap below the card, before whatever follows this section.
        Spacer(Modifier.height(VpnDimens.spacingMd))
    }
}

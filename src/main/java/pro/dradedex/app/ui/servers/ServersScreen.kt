/*
 * Renders a server picker that merges individual servers into one row per country, and lets the
 * user pick a country or the automatic option, or sends them to an upgrade prompt. ServersScreen
 * groups the incoming servers with buildGeoLocations, narrows the groups by local search text,
 * matches recent country codes against them and checks each row against the plan. A click on an
 * allowed row passes that country's best server to onServerClick, and the automatic row passes
 * null. A click on a locked row only sets local dialog state. The row and header composables hold
 * no state and animate their selected colours.
 */
package pro.dradedex.app.ui.servers

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Server selection screen showing country-based locations (not individual IPs).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(
    servers: List<Server>,
    selectedServerId: String?,
    recentCountryCodes: List<String> = emptyList(),
    plan: Plan = Plan.FREE,
    allowedCountryCodes: List<String> = emptyList(),
    isRefreshing: Boolean,
    onServerClick: (Server?) -> Unit,
    onRefresh: () -> Unit,
    onUpgrade: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Search text lives only in this composition via remember, so it is kept across recompositions
    // but reset whenever the screen leaves composition; every change re-keys filteredLocations and
    // toggles several list sections below.
    var searchQuery by remember { mutableStateOf("") }
    // Set only by onGeoClick for a locked location and cleared by every dialog button and by
    // dismissal, so the dialog never reopens without a new locked click.
    var showUpgradeDialog by remember { mutableStateOf(false) }
    val extendedColors = DradeDexTheme.extendedColors
    // Colour scheme read once here and reused by the dialog, empty state, list header and search
    // bar.
    val scheme = MaterialTheme.colorScheme

    // Gate check: server tier and country restriction
    val isAccessible: (GeoLocation) -> Boolean = remember(plan, allowedCountryCodes) {
        { loc: GeoLocation ->
            when {
                // Premium tiers skip every other check, including minTier and the allowed-country
                // list.
                plan.isPremiumTier -> true
                // A location whose minimum tier exceeds the plan's level is rejected before the
                // country list is consulted; for example minTier 2 against tierLevel 1 gives false
                // even if the country is allowed.
                loc.minTier > plan.tierLevel -> false
                // A non-empty allow list decides by country code with case ignored on both sides,
                // so an entry "de" admits a location coded "DE"; with an empty list the result
                // falls through to whether the plan is paid.
                allowedCountryCodes.isNotEmpty() ->
                    allowedCountryCodes.map { it.lowercase() }.contains(loc.countryCode.lowercase())
                else -> plan.isPaid
            }
        }
    }

    // Group servers into geolocations
    val locations = remember(servers) { buildGeoLocations(servers) }

    // Apply search
    val filteredLocations = remember(locations, searchQuery) {
        // A blank or whitespace-only query returns the grouped list unchanged; otherwise a
        // location stays if its country name or code contains the text ignoring case, so "de"
        // keeps both "DE" and "Sweden".
        if (searchQuery.isBlank()) locations
        else locations.filter {
            it.country.contains(searchQuery, ignoreCase = true) ||
                it.countryCode.contains(searchQuery, ignoreCase = true)
        }
    }

    // Resolve recent countries
    val recentLocations = remember(locations, recentCountryCodes) {
        // Keeps the order of recentCountryCodes and drops codes with no matching location; unlike
        // the search, this comparison is exact and case-sensitive.
        recentCountryCodes.mapNotNull { code -> locations.find { it.countryCode == code } }
    }

    // Find which country is currently selected
    val selectedCountryCode = remember(servers, selectedServerId) {
        // A null id, the "auto" id or an id not present in servers all give null, so no country
        // row is marked selected in those cases.
        servers.find { it.id == selectedServerId }?.countryCode
    }

    // Remembered on isAccessible and onServerClick, and isAccessible is itself remembered on plan
    // and allowedCountryCodes, so this lambda is rebuilt only when one of those changes; allowed
    // rows send the country's bestServer, locked rows only raise the dialog.
    val onGeoClick: (GeoLocation) -> Unit = remember(isAccessible, onServerClick) {
        { loc: GeoLocation ->
            if (isAccessible(loc)) onServerClick(loc.bestServer)
            else showUpgradeDialog = true
        }
    }

    // Upgrade dialog
    if (showUpgradeDialog) {
        // The confirm button clears the dialog flag before calling onUpgrade, so the dialog is
        // already closed when the callback runs.
        AlertDialog(
            onDismissRequest = { showUpgradeDialog = false },
            confirmButton = {
                TextButton(onClick = { showUpgradeDialog = false; onUpgrade() }) {
                    // Button colours are read from MaterialTheme inside the slot, not from the
                    // scheme value captured above; both come from the same theme.
                    Text("Upgrade", color = MaterialTheme.colorScheme.primary)
                }
            },
            dismissButton = {
                TextButton(onClick = { showUpgradeDialog = false }) {
                    // Cancel only clears the flag and calls nothing else.
                    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            title = { Text("Upgrade Required") },
            text = { Text("This location is not available on your current plan. Upgrade to access all locations.") },
            containerColor = scheme.surfaceContainerHigh,
            titleContentColor = scheme.onSurface,
            textContentColor = scheme.onSurfaceVariant
        )
    }

    // Wraps both the empty state and the list, so isRefreshing drives the indicator and onRefresh
    // is wired up in either branch.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
    ) {
        // The empty message appears only when there are no servers and no refresh is running;
        // during a refresh with an empty list the list branch renders instead and shows "0
        // locations available" plus the Auto row.
        if (servers.isEmpty() && !isRefreshing) {
            // ─── Empty state ──────────────────────────────────────────────────
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Icon, title and hint are stacked and centred inside the full-size Box.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Decorative icon with no content description; the two texts below carry the
                    // meaning.
                    Icon(
                        Icons.Default.CloudOff,
                        contentDescription = null,
                        modifier = Modifier.size(VpnDimens.iconSizeXl),
                        tint = scheme.onSurfaceVariant.copy(alpha = 0.4f)
                    )
                    // Medium gap between the icon and the title.
                    Spacer(Modifier.height(VpnDimens.spacingMd))
                    // The title is a fixed string and does not depend on search text or plan.
                    Text(
                        text = "No servers available",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Small gap between the title and the hint.
                    Spacer(Modifier.height(VpnDimens.spacingXs))
                    // The hint uses the outline colour, so it reads fainter than the title.
                    Text(
                        text = "Pull down to refresh",
                        color = scheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            // Use Box so the search bar can float over the LazyColumn
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

                // The list and the search bar share one Box, so the bar is drawn over the list's
                // lower edge; the 80.dp bottom padding and the 80.dp bottom spacer item together
                // give 160.dp of scroll room below the last row.
                LazyColumn(
                    contentPadding = PaddingValues(
                        start = VpnDimens.screenPaddingHorizontal,
                        end = VpnDimens.screenPaddingHorizontal,
                        top = VpnDimens.screenPaddingVertical,
                        bottom = 80.dp  // breathing room above the search bar
                    ),
                    verticalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // ── Location count ───────────────────────────────────────────
                    item(key = "header_count") {
                        // Counts every grouped location, not the filtered ones, and adds "s" for
                        // any count other than 1, so 0 gives "0 locations" and 1 gives "1
                        // location".
                        Text(
                            text = "${locations.size} location${if (locations.size != 1) "s" else ""} available",
                            modifier = Modifier.padding(
                                start = VpnDimens.spacingXs,
                                top = VpnDimens.spacingXs,
                                bottom = VpnDimens.spacingMd
                            ),
                            color = scheme.onSurfaceVariant.copy(alpha = 0.45f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }

                    // ── Auto (fastest) entry ─────────────────────────────────────
                    if (searchQuery.isBlank()) {
                        // The Auto row is omitted while a search is active and counts as selected
                        // when the id is null or "auto"; its click sends null to onServerClick
                        // instead of a server.
                        item(key = "auto") {
                            // Auto has its own selected rule, separate from selectedCountryCode,
                            // so Auto and a country row are never marked together by the shown
                            // logic.
                            AutoServerRow(
                                selected = selectedServerId == null || selectedServerId == "auto",
                                onClick = { onServerClick(null) }
                            )
                            // The spacer sits inside the same lazy item, so it appears and
                            // disappears with the Auto row.
                            Spacer(Modifier.height(VpnDimens.spacingXs))
                        }
                    }

                    // ── Recently used ────────────────────────────────────────────
                    if (searchQuery.isBlank() && recentLocations.isNotEmpty()) {
                        // The recents header, rows and divider are added only with a blank query
                        // and at least one recent code that matched a current location.
                        item(key = "recents_header") {
                            // Called with a title only, so the header renders without an icon.
                            SectionHeader(title = "RECENTS")
                        }
                        // Keys use a "recent_" prefix while the main list uses "geo_", so a
                        // country shown in both sections still has distinct lazy keys.
                        items(
                            recentLocations,
                            key = { "recent_${it.countryCode}" }
                        ) { loc ->
                            GeoLocationRow(
                                location = loc,
                                isSelected = loc.countryCode == selectedCountryCode,
                                accessible = isAccessible(loc),
                                onClick = { onGeoClick(loc) }
                            )
                        }
                        // The divider closes the recents block and belongs to the same
                        // conditional, so it never shows without recents above it.
                        item(key = "recents_divider") {
                            // A very faint outline colour (10% alpha) separates the recents from
                            // the full list.
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = VpnDimens.spacingSm),
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.1f)
                            )
                        }
                    }

                    // ── All locations (grouped naturally, no letter dividers) ─────
                    item(key = "all_header") {
                        // This header is always present, even when a search matches nothing.
                        SectionHeader(title = "ALL LOCATIONS")
                    }

                    // Each country code appears once here because buildGeoLocations groups by
                    // code, which keeps the "geo_" keys unique; each row gets its accessibility
                    // from the same gate used by the click handler.
                    items(
                        filteredLocations,
                        key = { "geo_${it.countryCode}" }
                    ) { loc ->
                        GeoLocationRow(
                            location = loc,
                            isSelected = loc.countryCode == selectedCountryCode,
                            accessible = isAccessible(loc),
                            onClick = { onGeoClick(loc) }
                        )
                    }

                    // No results
                    if (searchQuery.isNotBlank() && filteredLocations.isEmpty()) {
                        // Shown only when text was typed and nothing matched; a blank query never
                        // reaches this because the full list is then used.
                        item(key = "no_results") {
                            // Centred box with extra vertical padding, so the message is not
                            // squeezed under the header.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = VpnDimens.spacingXl),
                                contentAlignment = Alignment.Center
                            ) {
                                // Echoes the raw query, quotes included, so the user sees exactly
                                // what failed to match.
                                Text(
                                    text = "No locations match \"$searchQuery\"",
                                    color = scheme.onSurfaceVariant.copy(alpha = 0.5f),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }

                    // ── Bottom spacer for floating search bar clearance ───────────
                    item(key = "bottom") {
                        // Extra scroll room so the last location can scroll above the floating
                        // search bar.
                        Spacer(Modifier.height(80.dp))
                    }
                }

                // ── Search bar — floats above the list content ───────────────────
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        // Subtle gradient fade so items don't hard-cut behind the bar
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    scheme.background.copy(alpha = 0.85f),
                                    scheme.background.copy(alpha = 0.97f)
                                )
                            )
                        )
                        .padding(
                            horizontal = VpnDimens.screenPaddingHorizontal,
                            vertical = VpnDimens.spacingSm
                        )
                ) {
                    // Each keystroke writes searchQuery, which recomputes filteredLocations and
                    // decides whether the Auto, recents and no-results sections are emitted.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                "Search country...",
                                color = scheme.onSurfaceVariant.copy(alpha = 0.4f)
                            )
                        },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                tint = scheme.onSurfaceVariant.copy(alpha = 0.5f)
                            )
                        },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // Shown whenever the text is not empty, so a whitespace-only query
                                // still offers Clear even though the list is treated as
                                // unfiltered.
                                IconButton(onClick = { searchQuery = "" }) {
                                    // This is the only labelled icon in the search bar; the
                                    // leading search icon has no description.
                                    Icon(
                                        Icons.Default.Close,
                                        contentDescription = "Clear search",
                                        modifier = Modifier.size(18.dp),
                                        tint = scheme.onSurfaceVariant.copy(alpha = 0.5f)
                                    )
                                }
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = scheme.surfaceContainerHigh.copy(alpha = 0.75f),
                            unfocusedContainerColor = scheme.surfaceContainerHigh.copy(alpha = 0.55f),
                            cursorColor = scheme.primary,
                            focusedBorderColor = scheme.primary.copy(alpha = 0.4f),
                            unfocusedBorderColor = scheme.outlineVariant.copy(alpha = 0.15f)
                        )
                    )
                }
            }
        }
    }
}

// ─── Auto server row ────────────────────────────────────────────────────────────

@Composable
private fun AutoServerRow(selected: Boolean, onClick: () -> Unit) {
    // The scheme is read once and used for both animated colours and the icon tints.
    val scheme = MaterialTheme.colorScheme

    // Animates toward a faint primary tint when selected and back to the low surface colour
    // otherwise over 200 ms, so switching the selection fades instead of jumping.
    val containerColor by animateColorAsState(
        targetValue = if (selected) scheme.primary.copy(alpha = 0.08f)
        else scheme.surfaceContainerLow,
        animationSpec = tween(200), label = "autoRowBg"
    )
    // Border colour animates with the same 200 ms timing, so the fill and the outline change
    // together.
    val borderColor by animateColorAsState(
        targetValue = if (selected) scheme.primary.copy(alpha = 0.25f)
        else scheme.outlineVariant.copy(alpha = 0.15f),
        animationSpec = tween(200), label = "autoRowBorder"
    )

    // The test tag "server_auto" and a fixed content description identify this card apart from
    // country rows, which all share "server_row".
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("server_auto")
            .semantics { contentDescription = "Auto server, best available" },
        shape = VpnShapes.serverCard,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderColor)
    ) {
        // Padding and layout match GeoLocationRow, so the Auto row lines up with the country rows
        // below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnDimens.spacing, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Lightning bolt circle
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(scheme.primary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // The bolt is decorative; the card's semantics already describe the row.
                Icon(
                    Icons.Rounded.Bolt,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = scheme.primary
                )
            }

            // Same 14.dp gap used after the flag circle in country rows.
            Spacer(Modifier.width(14.dp))

            // Weight 1f makes the text column take all free width, which pushes the trailing icon
            // to the end.
            Column(modifier = Modifier.weight(1f)) {
                // Primary label, in the same size and weight as country names.
                Text(
                    text = "Auto (Fastest)",
                    color = scheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Small gap between the label and its subtitle.
                Spacer(Modifier.height(2.dp))
                // Muted subtitle at 55% alpha.
                Text(
                    text = "Best available server",
                    color = scheme.onSurfaceVariant.copy(alpha = 0.55f),
                    fontSize = 12.sp
                )
            }

            // Selected shows a labelled check; otherwise an unlabelled arrow is shown.
            if (selected) {
                // A primary-tinted check with the description "Selected".
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp),
                    tint = scheme.primary
                )
            } else {
                // A faint arrow with no description, since the card itself is clickable.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = scheme.onSurfaceVariant.copy(alpha = 0.3f)
                )
            }
        }
    }
}

// ─── Section header ─────────────────────────────────────────────────────────────

@Composable
private fun SectionHeader(title: String, icon: ImageVector? = null) {
    // The scheme supplies the faint tints for both the icon and the title.
    val scheme = MaterialTheme.colorScheme

    // Top padding is larger than bottom padding, so the header sits closer to the rows it
    // introduces.
    Row(
        modifier = Modifier.padding(
            top = VpnDimens.spacingMd,
            bottom = VpnDimens.spacingSm,
            start = VpnDimens.spacingXs
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null icon, neither the icon nor its 6.dp gap is emitted, so the text starts at
        // the row's start padding.
        if (icon != null) {
            // Small decorative icon tinted to match the faded header text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = scheme.onSurfaceVariant.copy(alpha = 0.4f)
            )
            // Present only when an icon is drawn.
            Spacer(Modifier.width(6.dp))
        }
        // Small letter-spaced text; callers pass upper-case titles themselves, and nothing here
        // changes the case.
        Text(
            text = title,
            color = scheme.onSurfaceVariant.copy(alpha = 0.45f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp
        )
    }
}

// ─── GeoLocation Row ────────────────────────────────────────────────────────────

@Composable
internal fun GeoLocationRow(
    location: GeoLocation,
    isSelected: Boolean,
    accessible: Boolean = true,
    onClick: () -> Unit
) {
    // Extended colours supply the connected, medium-load and error tints; the scheme covers the
    // rest.
    val extendedColors = DradeDexTheme.extendedColors
    // The scheme supplies the container, outline and text colours.
    val scheme = MaterialTheme.colorScheme

    // The container uses a primary tint when selected, the same as the Auto row.
    val containerColor by animateColorAsState(
        targetValue = if (isSelected) scheme.primary.copy(alpha = 0.08f)
        else scheme.surfaceContainerLow,
        animationSpec = tween(200), label = "geoRowBg"
    )
    // Unlike the Auto row, the selected border uses the theme's connected colour rather than
    // primary.
    val borderColor by animateColorAsState(
        targetValue = if (isSelected) extendedColors.connected.copy(alpha = 0.25f)
        else scheme.outlineVariant.copy(alpha = 0.12f),
        animationSpec = tween(200), label = "geoRowBorder"
    )

    // All country cards share the test tag "server_row", so tests tell them apart by content, not
    // by tag.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .testTag("server_row")
            .semantics {
                // Screen readers hear the country name, with ", selected" appended for the
                // selected row.
                contentDescription = if (isSelected) {
                    "${location.country}, selected"
                } else {
                    // An unselected row is announced by country name alone.
                    location.country
                }
                // stateDescription is set only for the selected row; other rows leave it unset.
                if (isSelected) stateDescription = "selected"
            },
        shape = VpnShapes.serverCard,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnDimens.spacing, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Country flag in circle
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(scheme.surfaceContainer),
                contentAlignment = Alignment.Center
            ) {
                // The flag text is shown as given by the location, inside a circle.
                Text(location.flagEmoji, fontSize = 20.sp)
            }

            Spacer(Modifier.width(14.dp))

            // Country name
            Column(modifier = Modifier.weight(1f)) {
                // The country name comes from the first server in the group.
                Text(
                    text = location.country,
                    color = scheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Load indicator — colored dot
            val (loadLabel, loadColor) = when {
                // Load bands: below 0.4 is Low, from 0.4 up to but not including 0.7 is Medium,
                // and 0.7 or more is High; an average of 0.45 gives Medium, and a country with no
                // online servers averages 0f and so shows Low.
                location.averageLoad < 0.4f -> "Low" to extendedColors.connected
                // The medium band uses its own theme colour, between connected and error.
                location.averageLoad < 0.7f -> "Medium" to extendedColors.serverLoadMedium
                else -> "High" to extendedColors.vpnError
            }

            // A pill whose background is the load colour at 8% alpha, holding a dot and a label.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(loadColor.copy(alpha = 0.08f))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 6.dp solid dot in the load colour.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(loadColor)
                )
                // Gap between the dot and the label.
                Spacer(Modifier.width(5.dp))
                // The label repeats the band in text, so it does not rely on colour alone.
                Text(
                    text = loadLabel,
                    color = loadColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Keeps the load pill apart from the trailing icon.
            Spacer(Modifier.width(8.dp))

            // Gated / expand icon
            if (isSelected && accessible) {
                // The check needs both selected and accessible, so a selected but locked location
                // shows the lock instead.
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp),
                    tint = extendedColors.connected
                )
            } else if (!accessible) {
                // Any locked row shows a labelled lock, whether or not it is selected.
                Icon(
                    Icons.Default.Lock,
                    contentDescription = "Locked",
                    modifier = Modifier.size(18.dp),
                    tint = scheme.onSurfaceVariant.copy(alpha = 0.5f)
                )
            } else {
                // Accessible, unselected rows show an unlabelled arrow.
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = scheme.onSurfaceVariant.copy(alpha = 0.3f)
                )
            }
        }
    }
}

/**
 * Builds a list of geo-locations from raw servers by grouping
 * by countryCode. Each geo-location knows its best server (lowest load
 * among online servers, else the first one) and the average load across
 * its online servers.
 */
private fun buildGeoLocations(servers: List<Server>): List<GeoLocation> {
    // groupBy keeps groups in first-appearance order, but the final sortedBy on country name sets
    // the display order; each group holds at least one server, so the first() calls below do not
    // throw.
    return servers
        .groupBy { it.countryCode }
        .map { (_, countryServers) ->
            val online = countryServers.filter { it.online }
            // Picks the online server with the lowest load; if none in the country is online it
            // falls back to the first listed server.
            val bestServer = online.minByOrNull { it.load }
                ?: countryServers.first()
            // Name, code, flag and minTier come from the first server only; bestPing ignores
            // negative pings and is -1 when none remain; averageLoad is the mean over online
            // servers, so online loads 0.3 and 0.6 give 0.45, while serverCount still counts
            // offline servers.
            GeoLocation(
                country = countryServers.first().country,
                countryCode = countryServers.first().countryCode,
                flagEmoji = countryServers.first().flagEmoji,
                serverCount = countryServers.size,
                bestPing = countryServers.filter { it.ping >= 0 }.minOfOrNull { it.ping } ?: -1,
                averageLoad = if (online.isNotEmpty()) online.map { it.load }.average().toFloat() else 0f,
                bestServer = bestServer,
                minTier = countryServers.first().minTier
            )
        }
        .sortedBy { it.country }
}

/**
 * IDE preview with a background, so the tinted rows are visible.
 */
@Preview(showBackground = true)
@Composable
fun ServersScreenPreview() {
    // Wrapped in the app theme, so DradeDexTheme.extendedColors resolves inside the rows.
    DradeDexTheme {
        // selectedServerId "srv-de-1" marks the Germany row as selected; plan and allowed
        // countries keep their defaults, and no recent codes are passed, so the recents section is
        // not shown.
        ServersScreen(
            servers = buildPreviewServers(),
            selectedServerId = "srv-de-1",
            isRefreshing = false,
            onServerClick = {},
            onRefresh = {}
        )
    }
}

/** A few sample servers in two countries for the preview. */
private fun buildPreviewServers(): List<Server> = listOf(
    Server("srv-de-1", "Frankfurt 1", "Germany", "DE", "Frankfurt", "de1.example", 443, "hysteria2", load = 0.3f),
    Server("srv-de-2", "Frankfurt 2", "Germany", "DE", "Frankfurt", "de2.example", 443, "hysteria2", load = 0.6f),
    Server("srv-nl-1", "Amsterdam 1", "Netherlands", "NL", "Amsterdam", "nl1.example", 443, "vless", load = 0.8f),
)

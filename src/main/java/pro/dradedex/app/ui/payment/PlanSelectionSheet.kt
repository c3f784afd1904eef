/*
 * Shows a modal bottom sheet that lists paid subscription plans and reports the user's choice of
 * plan and billing period back to the caller. PlanSelectionSheet drops free and tier-less plans,
 * marks which card matches the current plan, and renders one PlanCard per remaining plan. Each
 * PlanCard keeps its own selected billing period, and its button passes that period up through
 * onSelectPeriod to onPlanSelected. A separate Telegram Stars button calls its callback with no
 * plan or period. The isPremium flag reaches every card and disables all of their buttons.
 */
package pro.dradedex.app.ui.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pro.dradedex.app.data.api.models.SubscriptionPlanResponse
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanSelectionSheet(
    plans: List<SubscriptionPlanResponse>,
    currentPlan: Plan,
    isPremium: Boolean = false,
    onPlanSelected: (tier: String, billingPeriod: String) -> Unit,
    onTelegramStars: () -> Unit,
    onDismiss: () -> Unit
) {
    // With skipPartiallyExpanded set, the sheet opens fully expanded and has no half-open resting
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val extended = DradeDexTheme.extendedColors

    // A swipe down or a tap outside only calls onDismiss, and the sheet stays on screen until the
    // caller stops composing PlanSelectionSheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = VpnShapes.bottomSheet,
        containerColor = extended.cardSurface
    ) {
        // The column scrolls vertically so that a long plan list stays reachable inside the
        // expanded sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnDimens.spacing, vertical = VpnDimens.spacingSm)
        ) {
            Text(
                text = "My account",
                color = extended.onCard,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(VpnDimens.spacingXs))
            Text(
                text = "Opens on billing.example",
                color = extended.onCardSecondary,
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(modifier = Modifier.height(VpnDimens.spacing))

            // Plans with a null tier or the exact tier "free" are skipped. If every plan is
            // skipped, only the headings, the divider and the Stars button are shown.
            plans.filter { it.tier != null && it.tier != "free" }.forEach { plan ->
                val isPremiumTier = plan.tier == "premium"
                // The current-plan match lowercases only the Plan side, so a plan name of
                // "PREMIUM" matches tier "premium", but a tier of "Premium" never matches.
                val isPlanTierActive = plan.tier == currentPlan.name.lowercase()

                // No key is given, so each card's remembered period belongs to its position in the
                // loop rather than to a particular plan.
                PlanCard(
                    plan = plan,
                    isPremiumTier = isPremiumTier,
                    isCurrentTier = isPlanTierActive,
                    isPremium = isPremium,
                    onSelectPeriod = { period ->
                        onPlanSelected(plan.name, period)
                    }
                )

                Spacer(modifier = Modifier.height(VpnDimens.spacingSm))
            }

            Spacer(modifier = Modifier.height(VpnDimens.spacingSm))
            androidx.compose.material3.HorizontalDivider(color = extended.cardBorder)
            Spacer(modifier = Modifier.height(VpnDimens.spacingSm))

            // This payment path ignores the plans and the selected periods, and onTelegramStars
            // takes no arguments.
            TextButton(
                onClick = onTelegramStars,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(
                    Icons.Outlined.Star,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFFFB300)
                )
                Spacer(modifier = Modifier.width(VpnDimens.spacingSm))
                Text(text = "Оплатить через Telegram Stars ⭐", color = extended.onCard)
            }

            Spacer(modifier = Modifier.height(VpnDimens.spacingLg))
        }
    }
}

// ── Plan Card ─────────────────────────────────────────────

@Composable
private fun PlanCard(
    plan: SubscriptionPlanResponse,
    isPremiumTier: Boolean,
    isCurrentTier: Boolean,
    isPremium: Boolean,
    onSelectPeriod: (String) -> Unit
) {
    val extended = DradeDexTheme.extendedColors
    // Every card starts on the "monthly" code. If no BillingPeriod entry has that code, no tab is
    // highlighted, but the button still sends "monthly" until a tab is tapped.
    var selectedPeriod by remember { mutableStateOf("monthly") }

    // Only tier "premium" gets the gold gradient, the gold border, the gold icon and the gold
    // tabs. Every other paid tier gets the basic styling.
    val gradientBrush = if (isPremiumTier) extended.cardPremiumGradient else extended.cardBasicGradient
    val borderColor = if (isPremiumTier) extended.premiumGold.copy(alpha = 0.5f) else extended.cardBorder

    // The container is transparent so the gradient Box behind it shows through. The border and the
    // background share the 16dp shape so that their corners line up.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.linearGradient(gradientBrush),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(VpnDimens.spacing)
        ) {
            Column {
                // ── Header ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = if (isPremiumTier) Icons.Outlined.Diamond else Icons.Outlined.Shield,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (isPremiumTier) extended.premiumGold else extended.onCard
                        )
                        Spacer(modifier = Modifier.width(VpnDimens.spacingSm))
                        Text(
                            text = "Account option",
                            color = if (isPremiumTier) extended.premiumGold else extended.onCard,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }

                    // The header row spaces its children with SpaceBetween. When both badges are
                    // present there are three items, so the "current" badge sits in the middle and
                    // the discount sits at the right edge.
                    if (isCurrentTier) {
                        Text(
                            text = "Текущий",
                            color = extended.connected,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // A discount of zero or less hides the badge. For example, a discountPercent
                    // of 15 shows "-15%".
                    if (plan.discountPercent > 0) {
                        Text(
                            text = "-${plan.discountPercent}%",
                            color = extended.connected,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }

                // ── Features ──
                if (plan.features.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(VpnDimens.spacingSm))
                    Text(
                        text = plan.features.joinToString(" • "),
                        color = extended.onCardSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(VpnDimens.spacingMd))

                // ── Billing Period Tabs ──
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingSm),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tab gets an equal share of the row through weight(1f), so adding
                    // BillingPeriod entries narrows every tab.
                    BillingPeriod.entries.forEach { period ->
                        val isSelected = selectedPeriod == period.code
                        // A selected premium tab is gold, any other selected tab uses the theme
                        // primary colour, and unselected tabs are transparent and show only a
                        // border.
                        val bgColor = when {
                            isPremiumTier && isSelected -> extended.premiumGold
                            isSelected -> MaterialTheme.colorScheme.primary
                            else -> Color.Transparent
                        }

                        // The border is drawn before the background and turns transparent when the
                        // tab is selected, so a selected tab shows as a solid fill with no
                        // outline.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .border(
                                    1.dp,
                                    if (isSelected) Color.Transparent else extended.cardBorder,
                                    RoundedCornerShape(VpnDimens.radiusSm)
                                )
                                .background(bgColor, RoundedCornerShape(VpnDimens.radiusSm))
                                .clickable { selectedPeriod = period.code }
                                .padding(vertical = VpnDimens.spacingSm),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = period.label,
                                color = when {
                                    // The text colours pair with the fills picked above: black on
                                    // gold, white on primary, and secondary text on transparent.
                                    isSelected && isPremiumTier -> Color.Black
                                    isSelected -> Color.White
                                    else -> extended.onCardSecondary
                                },
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(VpnDimens.spacingSm))

                // ── Price hint ──
                Text(
                    text = "от ${plan.price.toInt()} ₽/мес",
                    color = extended.onCardSecondary,
                    style = MaterialTheme.typography.labelSmall
                )

                Spacer(modifier = Modifier.height(VpnDimens.spacingMd))

                // ── CTA ──
                Button(
                    onClick = { onSelectPeriod(selectedPeriod) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isPremium && !isCurrentTier,
                    shape = VpnShapes.connectButton,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isPremiumTier) extended.premiumGold
                        else MaterialTheme.colorScheme.primary,
                        contentColor = if (isPremiumTier) Color.Black else Color.White
                    )
                ) {
                    // The label reads "Current" on the card that matches the current plan, which
                    // is always disabled, and "My account" on every other card.
                    Text(
                        text = if (isCurrentTier) "Current" else "My account",
                        fontWeight = FontWeight.Bold
                    )
                }

                // ── Payment site hint ──
                Text(
                    text = "Opens on billing.example",
                    color = extended.onCardSecondary.copy(alpha = 0.6f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = VpnDimens.spacingXs),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/*
 * Renders the account tab as one scrollable column inside a pull-to-refresh box: a profile card, a
 * plan and usage card, optional web payment buttons, a payment status banner, a menu card, a log
 * out button and the app version. The screen holds no data of its own. Everything comes in as
 * parameters, and every user action goes back out through a callback. PlanCard merges three
 * sources for each value: the dashboard first, then the subscription, then the user, then a fixed
 * default. The private helpers all draw their panels through AccountCard, so every section shares
 * one card shape and colour.
 */
package pro.dradedex.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import pro.dradedex.app.BuildConfig
import pro.dradedex.app.R
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Subscription
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.ui.payment.PaymentState
import pro.dradedex.app.ui.statistics.formatGb
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Account tab: who is signed in, the plan and its usage, the web account and payment state, the
 * links to login methods, settings and support, and log out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    user: User?,
    subscription: Subscription?,
    dashboard: Dashboard? = null,
    planDeviceLimit: Int = -1,
    isLoggingOut: Boolean = false,
    isWebPaymentAvailable: Boolean = false,
    paymentState: PaymentState = PaymentState.Idle,
    onManageLoginMethods: () -> Unit = {},
    onLogout: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    onOpenAccountWebsite: () -> Unit = {},
    onBuyMore: () -> Unit = {},
    onResetPaymentState: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenSupportChat: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the refresh flag survives recomposition. It is the value the pull indicator
    // reads, and the same state object is handed to refreshAccount.
    val isRefreshing = remember { mutableStateOf(false) }
    // The scope is bound to this composition, so a refresh launched from a pull is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // A pull always launches refreshAccount, even when onRefresh is null, because the nullable
    // callback and the flag are passed through unchanged.
    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = { scope.launch { refreshAccount(onRefresh, isRefreshing) } },
        modifier = modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
    ) {
        // The column is made vertically scrollable because the pull gesture reaches
        // PullToRefreshBox through nested scrolling. Without a scrollable child, the box would get
        // no drag to react to.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = VpnDimens.screenPaddingHorizontal,
                    vertical = VpnDimens.screenPaddingVertical
                )
                .testTag("account_screen")
        ) {
            ProfileCard(user)
            Spacer(Modifier.height(VpnDimens.spacingMd))
            // The device limit from the caller goes in here as well. When it is above zero, it
            // overrides the limits from the dashboard and the user.
            PlanCard(user, subscription, dashboard, planDeviceLimit)

            // The two buttons appear only when web payment is available. Each has weight 1f, so
            // they split the row into equal halves.
            if (isWebPaymentAvailable) {
                Spacer(Modifier.height(VpnDimens.spacingMd))
                Row(horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingSm)) {
                    OutlinedButton(onClick = onOpenAccountWebsite, modifier = Modifier.weight(1f)) {
                        Text("My account")
                    }
                    Button(onClick = onBuyMore, modifier = Modifier.weight(1f)) {
                        Text("Buy more")
                    }
                }
            }
            // This is placed outside the availability check, so a payment state still shows after
            // web payment becomes unavailable. The banner adds its own top spacer only when it
            // renders.
            PaymentStateBanner(paymentState, onResetPaymentState)

            Spacer(Modifier.height(VpnDimens.spacingMd))
            AccountCard {
                MenuRow(Icons.Default.VpnKey, "Login Methods", "Telegram, Google and more", onManageLoginMethods)
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                MenuRow(Icons.Default.Settings, "Settings", "App preferences", onOpenSettings)
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                MenuRow(Icons.Default.Email, "Support", "Chat with support", onOpenSupportChat)
            }

            Spacer(Modifier.height(VpnDimens.spacingLg))
            // The button is disabled while logging out, so onLogout cannot fire again until the
            // caller clears isLoggingOut.
            OutlinedButton(
                onClick = onLogout,
                enabled = !isLoggingOut,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("account_logout"),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                // While logging out, a small spinner replaces the icon and label. The button keeps
                // its width because it fills the row either way.
                if (isLoggingOut) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Log Out", fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(VpnDimens.spacingSm))
            // The version name is read from the generated BuildConfig at compile time, so it
            // always matches the installed build.
            Text(
                "Version ${BuildConfig.VERSION_NAME}",
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
            Spacer(Modifier.height(VpnDimens.spacingLg))
        }
    }
}

@Composable
private fun ProfileCard(user: User?) {
    val ext = DradeDexTheme.extendedColors
    AccountCard {
        Row(
            modifier = Modifier.padding(VpnDimens.spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(VpnDimens.iconSizeLg + 8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // The avatar shows the first character of the display name, uppercased. For
                // example, "alice" gives "A". With no user, or no display name, it shows "?".
                Text(
                    (user?.displayName ?: "?").take(1).uppercase(),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                )
            }
            Spacer(Modifier.width(VpnDimens.spacingMd))
            Column(Modifier.weight(1f)) {
                Text(
                    user?.displayName ?: "\u2014",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("account_user_name")
                )
                val email = user?.email
                // The email is skipped when it equals the display name, so the same text is never
                // shown twice. A non-null email implies a non-null user, which is why
                // user.displayName compiles without a safe call.
                if (email != null && email != user.displayName) {
                    Text(email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The Telegram row depends only on whether a Telegram id is present. The id itself
                // is never shown.
                if (user?.telegramId != null) {
                    Spacer(Modifier.height(VpnDimens.spacingXs))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            painter = painterResource(R.drawable.ic_telegram),
                            contentDescription = "Telegram",
                            modifier = Modifier.size(16.dp),
                            tint = ext.telegram
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Telegram", fontSize = 13.sp)
                    }
                }
            }
            // With no user, the badge falls back to FREE. This matches the plan fallback in
            // PlanCard.
            PlanBadge(user?.plan ?: Plan.FREE)
        }
    }
}

@Composable
private fun PlanBadge(plan: Plan) {
    val ext = DradeDexTheme.extendedColors
    // The when is used as a value without an else branch, so it must cover every Plan. A new Plan
    // value will not compile until it gets a colour pair here.
    val (bg, fg) = when (plan) {
        Plan.FREE -> ext.planFreeBg to ext.planFreeText
        Plan.BASIC -> ext.planBasicBg to ext.planBasicText
        Plan.PREMIUM -> ext.planPremiumBg to ext.planPremiumText
    }
    Text(
        plan.displayName,
        modifier = Modifier
            .clip(VpnShapes.badge)
            .background(bg)
            .padding(horizontal = VpnDimens.spacingSm, vertical = 2.dp),
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The plan and its usage. The dashboard is preferred; without it the subscription and the user
 * give what they have.
 */
@Composable
private fun PlanCard(user: User?, subscription: Subscription?, dashboard: Dashboard?, planDeviceLimit: Int) {
    val dashSub = dashboard?.subscription
    // Each field is resolved in the same order: the dashboard subscription, then the passed
    // subscription, then the user, then a default. The status has no user fallback and no default,
    // so it can stay null.
    val plan = dashSub?.plan ?: subscription?.plan ?: user?.plan ?: Plan.FREE
    val expiresAt = dashSub?.expiresAt ?: subscription?.expiresAt ?: user?.planExpiresAt
    val status = dashSub?.status ?: subscription?.status
    // The caller's limit wins only when it is positive, so the default of -1, or 0, falls through.
    // For example, planDeviceLimit 5 shows 5 even when a dashboard is present. With -1 and a
    // dashboard, dashSub.deviceLimit is used. Without either, the user's limit is used, else 1.
    val deviceLimit = when {
        planDeviceLimit > 0 -> planDeviceLimit
        dashSub != null -> dashSub.deviceLimit
        else -> user?.devicesLimit ?: 1
    }
    // Active devices come from the dashboard's connection if it has one, else the user's device
    // count, else 0.
    val activeDevices = dashboard?.connection?.activeDevices ?: user?.devicesCount ?: 0

    AccountCard {
        Column(Modifier.padding(VpnDimens.spacing)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${plan.displayName} plan",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("account_plan")
                )
                // The status name is lowercased and its first letter raised for display, so ACTIVE
                // shows as Active. Its colour follows isUsable: the connected colour when usable,
                // the error colour otherwise.
                if (status != null) {
                    Text(
                        status.name.lowercase().replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.labelMedium,
                        color = if (status.isUsable()) DradeDexTheme.extendedColors.connected
                        else MaterialTheme.colorScheme.error
                    )
                }
            }
            if (expiresAt != null) {
                val daysLeft = dashSub?.daysLeft
                // Only the text before the first 'T' is kept, which trims an ISO timestamp to its
                // date part. A string without 'T' is shown whole. Days left come only from the
                // dashboard, so this suffix is absent on the subscription and user fallbacks.
                Text(
                    "Until ${expiresAt.substringBefore('T')}" + if (daysLeft != null) " \u2022 $daysLeft days left" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(Modifier.height(VpnDimens.spacingMd))

            val traffic = dashboard?.traffic
            // There are four cases. Unlimited dashboard traffic shows usage with an empty bar.
            // Limited dashboard traffic uses its own progress. Without a dashboard, user byte
            // counts are converted to GiB: for example, 5368709120 used of 10737418240 reads "5 of
            // 10" before formatGb formats them. Otherwise there is no text.
            val (trafficText, progress) = when {
                traffic != null && traffic.isUnlimited -> "${formatGb(traffic.usedGb)} used \u2022 Unlimited" to 0f
                traffic != null -> "${formatGb(traffic.usedGb)} of ${formatGb(traffic.limitGb)}" to traffic.progress
                user != null && user.trafficLimit > 0 ->
                    "${formatGb(user.trafficUsed / GIB)} of ${formatGb(user.trafficLimit / GIB)}" to user.trafficPercentUsed
                else -> null to 0f
            }
            // A null text hides the whole traffic block, including its bar and trailing spacer.
            // This happens with no dashboard traffic and either no user or a user limit of zero or
            // less.
            if (trafficText != null) {
                Text("Traffic", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(trafficText, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(VpnDimens.spacingXs))
                // Progress is passed as a lambda, so the bar reads the value when drawing. Here it
                // is a plain captured float.
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(VpnDimens.spacingMd))
            }
            Text("Devices", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "$activeDevices of $deviceLimit active",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.testTag("account_devices")
            )
        }
    }
}

/** Shows a payment in progress or its error; Success is announced by the caller. */
@Composable
private fun PaymentStateBanner(paymentState: PaymentState, onResetPaymentState: () -> Unit) {
    // Any state without a branch, such as Idle, returns before anything is emitted. The spacer
    // below therefore adds no gap when there is nothing to show.
    val text = when (paymentState) {
        is PaymentState.Loading -> "Creating payment\u2026"
        is PaymentState.OpenUrl -> "Complete the payment in your browser"
        is PaymentState.Verifying -> "Checking payment\u2026"
        is PaymentState.Error -> paymentState.message
        else -> return
    }
    val isError = paymentState is PaymentState.Error
    Spacer(Modifier.height(VpnDimens.spacingMd))
    AccountCard {
        Row(
            modifier = Modifier.padding(horizontal = VpnDimens.spacing, vertical = VpnDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A spinner leads only the in-progress states. The error state shows just its message,
            // tinted with the error colour.
            if (!isError) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(VpnDimens.spacingMd))
            }
            Text(
                text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
            )
            // Dismiss is offered in every shown state, including while a payment is still loading
            // or verifying. It only calls the reset callback.
            TextButton(onClick = onResetPaymentState) { Text("Dismiss") }
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the padded area is part of the touch target
    // and the whole row reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading icon has no content description because the title next to it already names
        // the row. The trailing arrow carries "Open".
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            "Open",
            Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun AccountCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = VpnShapes.serverCard,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
        )
    ) {
        // The content is wrapped in a Column, so a caller passing several children, such as rows
        // and dividers, gets them stacked vertically.
        Column { content() }
    }
}

/**
 * One gibibyte in bytes, 1073741824. It is a Double, so dividing the user's byte counts by it
 * keeps fractions, and 1.5 GiB stays 1.5 instead of truncating to 1.
 */
private const val GIB = 1024.0 * 1024.0 * 1024.0

/*
 * Keeps fixed pieces of account-screen UI as values of one object, so each lambda is created once
 * when the object is first used and then shared by every reader. Two values supply row content for
 * button-style slots, and two build the body of a tappable menu row. Three call AccountScreen with
 * hand-made sample data for a premium, a basic and a free plan. None of the values keep state:
 * they only read theme colors, typography and resources while composing, and every AccountScreen
 * call passes a logout callback that does nothing.
 */
package pro.dradedex.app.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.R
import pro.dradedex.app.domain.model.ConnectedBackend
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.DashboardConnection
import pro.dradedex.app.domain.model.DashboardDevice
import pro.dradedex.app.domain.model.DashboardSubscription
import pro.dradedex.app.domain.model.DashboardTraffic
import pro.dradedex.app.domain.model.Plan
import pro.dradedex.app.domain.model.Subscription
import pro.dradedex.app.domain.model.SubscriptionStatus
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.ui.theme.DradeDexTheme

internal object `ComposableSingletons$AccountScreenKt` {
    /**
     * Logout label: the RowScope receiver places the icon, an 8dp gap and the text side by side in
     * the caller's row. The icon has no content description, so accessibility services read only
     * the text.
     */
    internal val `lambda$-436206980`: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Logout, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Log Out", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Telegram label drawn from a drawable resource and tinted with DradeDexTheme's extended
     * telegram color rather than a Material color scheme entry, so its tint follows whatever that
     * theme supplies.
     */
    internal val `lambda$-1531759260`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_telegram),
            contentDescription = "Telegram",
            modifier = Modifier.size(16.dp),
            tint = DradeDexTheme.extendedColors.telegram
        )
        Spacer(Modifier.width(6.dp))
        Text("Telegram", fontSize = 13.sp)
    }

    /**
     * Menu row for login methods: it fills the width and centers its icon, text column and arrow
     * vertically.
     */
    internal val `lambda$-997054443`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.VpnKey,
                null,
                Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the two icons, which keeps
            // the arrow at the end edge whatever the text length.
            Column(Modifier.weight(1f)) {
                Text(
                    "Login Methods",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Telegram, Google and more",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Unlike the leading icon, the arrow carries the description "Open", so a screen
            // reader announces it while skipping the decorative icon.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                "Open",
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    /**
     * Settings menu row with the same layout, sizes and colors as the login-methods row; only the
     * icon and the two texts differ, so a spacing change to one row has to be repeated in the
     * other to keep them aligned.
     */
    internal val `lambda$1310007355`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Settings,
                null,
                Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Settings",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "App preferences",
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

    /**
     * Premium sample: traffic used over limit is 12884901888 / 107374182400 = 0.12, so the user
     * sits at 12 percent with 2 of 5 devices. In the traffic entry 1000.0 − 12.5 = 987.5 and 12.5
     * / 1000.0 × 100 = 1.25. The connection count 2 equals its backend list length, and the third
     * device passes only three arguments, so DashboardDevice defaults fill the rest.
     */
    internal val `lambda$-660574297`: @Composable () -> Unit = {
        AccountScreen(
            user = User(
                "1", "johndoe", "john@example.com",
                plan = Plan.PREMIUM,
                trafficUsed = 12884901888L,
                trafficLimit = 107374182400L,
                activeDevices = 2,
                maxDevices = 5
            ),
            subscription = Subscription(Plan.PREMIUM, SubscriptionStatus.ACTIVE, "2026-03-15T00:00:00Z"),
            dashboard = Dashboard(
                DashboardSubscription(
                    Plan.PREMIUM,
                    SubscriptionStatus.ACTIVE,
                    "2026-03-15T00:00:00Z",
                    36,
                    100.0,
                    250,
                    999,
                    listOf("fr", "nl", "de", "us", "gb")
                ),
                DashboardTraffic("2026-02", 12.5, 1000.0, 987.5, 1.25),
                DashboardConnection(
                    2,
                    listOf(
                        ConnectedBackend("fr", "fr1.node.example", 1),
                        ConnectedBackend("nl", "nl2.node.example", 1),
                    )
                ),
                listOf(
                    DashboardDevice("abc", "Pixel 8 Pro", "android", true, "fr"),
                    DashboardDevice("def", "MacBook Pro", "macos", true, "nl"),
                    DashboardDevice("ghi", "iPhone 15", "ios"),
                ),
            ),
            onLogout = {},
        )
    }

    /**
     * Basic sample: 5368709120 / 536870912000 = 0.01, or 1 percent. Its traffic entry follows the
     * same arithmetic as the premium one (500.0 − 5.0 = 495.0, 5.0 / 500.0 × 100 = 1.0), with one
     * backend and one device.
     */
    internal val `lambda$-1280323714`: @Composable () -> Unit = {
        AccountScreen(
            user = User(
                "3", "basicuser", "basic@example.com",
                plan = Plan.BASIC,
                trafficUsed = 5368709120L,
                trafficLimit = 536870912000L,
                activeDevices = 1,
                maxDevices = 2
            ),
            subscription = Subscription(Plan.BASIC, SubscriptionStatus.ACTIVE, "2026-04-01T00:00:00Z"),
            dashboard = Dashboard(
                DashboardSubscription(
                    Plan.BASIC,
                    SubscriptionStatus.ACTIVE,
                    "2026-04-01T00:00:00Z",
                    52,
                    500.0,
                    100,
                    2,
                    listOf("nl", "de")
                ),
                DashboardTraffic("2026-02", 5.0, 500.0, 495.0, 1.0),
                DashboardConnection(1, listOf(ConnectedBackend("nl", "nl1.node.example", 1))),
                listOf(DashboardDevice("xyz", "Pixel 7", "android", true, "nl")),
            ),
            onLogout = {},
        )
    }

    /**
     * Free sample omits the dashboard argument, so AccountScreen's default for it applies and the
     * screen renders without dashboard data. Usage is 524288000 / 5368709120 ≈ 0.098 of the limit,
     * and the single device slot is full.
     */
    internal val `lambda$-990140130`: @Composable () -> Unit = {
        AccountScreen(
            user = User(
                "2", "freeuser", "free@example.com",
                plan = Plan.FREE,
                trafficUsed = 524288000L,
                trafficLimit = 5368709120L,
                activeDevices = 1,
                maxDevices = 1
            ),
            subscription = Subscription(Plan.FREE, SubscriptionStatus.ACTIVE, "2026-02-15T00:00:00Z"),
            onLogout = {},
        )
    }
}

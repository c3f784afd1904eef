package pro.dradedex.app.e2e

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.delay
import pro.dradedex.app.service.ControlPlaneTelemetry
import pro.dradedex.app.ui.home.TrustedConnectionState

/** Invisible field tagged with [tag] whose text and `contentDescription` both
 *  carry [value] (a single space when [value] is empty). The text is drawn
 *  transparent at 1sp so it is not visible to the user, while the
 *  accessibility text tracks the current value. */
@Composable
private fun e2eField(
    value: String,
    tag: String,
    modifier: Modifier = Modifier,
) {
    // An empty value is replaced by a single space so the tagged node always carries some text and
    // description for a test to read.
    val shown = value.ifEmpty { " " }
    // Remembered per value so the semantics block is rebuilt only when the value changes.
    val description: SemanticsPropertyReceiver.() -> Unit =
        remember(value) {
            { contentDescription = value.ifEmpty { " " } }
        }
    Text(
        text = shown,
        modifier =
            modifier
                .testTag(tag)
                .semantics(mergeDescendants = false, description),
        color = Color.Transparent,
        fontSize = 1.sp,
    )
}

/** Diagnostics overlay shown only when [E2eMode.enabled] is set.
 *
 *  Exposes three invisible fields: `vpn_intended_on` mirrors
 *  [Settings.vpnIntendedOn] as `"1"`/`"0"`, the transport state is
 *  [trustedConnectionState] folded to a label string, and the session uptime
 *  comes from [ControlPlaneTelemetry.SessionUptimeTracker] in seconds.
 *  The intended-on flag and uptime are polled once per second from a
 *  `LaunchedEffect` into Compose state. */
@Composable
fun E2eDiagnosticsOverlay(
    trustedConnectionState: TrustedConnectionState,
    modifier: Modifier = Modifier,
) {
    if (!E2eMode.enabled) return
    val vpnIntendedOn = remember { mutableStateOf(Settings.vpnIntendedOn) }
    val sessionUptimeSec = remember { mutableIntStateOf(0) }
    // Recomputed only when the connection state changes; it is not polled like the other two
    // fields.
    val transportLabel = remember(trustedConnectionState) { trustedConnectionState.e2eTransportLabel() }

    // Keyed on Unit, so one loop runs for as long as the overlay stays composed and is cancelled
    // when it leaves. The first pass runs at once, so later reads can lag by up to one second.
    LaunchedEffect(Unit) {
        while (true) {
            vpnIntendedOn.value = Settings.vpnIntendedOn
            // The tracker's value is narrowed to Int to fit the int state holder.
            sessionUptimeSec.intValue = ControlPlaneTelemetry.SessionUptimeTracker.uptimeSec().toInt()
            delay(1_000)
        }
    }

    // The 1dp offsets stack the three fields in a 2dp box so each keeps its own bounds.
    Box(modifier.size(2.dp), contentAlignment = Alignment.TopStart) {
        e2eField(if (vpnIntendedOn.value) "1" else "0", E2eIdentifiers.VPN_INTENDED_ON, Modifier.offset(y = 0.dp))
        e2eField(transportLabel, E2eIdentifiers.TRANSPORT_STATE, Modifier.offset(y = 1.dp))
        e2eField(sessionUptimeSec.intValue.toString(), E2eIdentifiers.SESSION_UPTIME, Modifier.offset(y = 2.dp))
    }
}

/**
 * The when has no else branch, so adding a state fails to compile until it gets a label. Tests
 * match these exact strings.
 */
private fun TrustedConnectionState.e2eTransportLabel(): String =
    when (this) {
        TrustedConnectionState.Protected -> "Protected"
        TrustedConnectionState.Connecting -> "Connecting"
        TrustedConnectionState.Switching -> "Switching"
        TrustedConnectionState.Reconnecting -> "Reconnecting"
        TrustedConnectionState.Restoring -> "Restoring"
        TrustedConnectionState.PausedNoNet -> "PausedNoNet"
        TrustedConnectionState.Disconnected -> "Disconnected"
        is TrustedConnectionState.Error -> "Error"
        is TrustedConnectionState.Blocked -> "Blocked"
    }

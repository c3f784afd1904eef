/*
 * Renders the home screen's connection status text from two inputs: the trusted connection state
 * picks the label and colour, while the raw VPN state only fills in details such as the timer
 * start, target server, pause reason or progress message. When a start time is known,
 * StatusSection hands the protected and verifying cases to ConnectionTimer. ConnectionTimer
 * recomputes elapsed time from the wall clock once a second, or takes a single snapshot and pulses
 * while paused. ConnectionProgressDetails draws an animated progress bar and a retry counter for a
 * connect in progress. Each status label shown here carries the "home_status_label" test tag, so
 * tests can find it whatever the state.
 */
package pro.dradedex.app.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import pro.dradedex.app.domain.model.ConnectionProgress
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.badgeStyle
import pro.dradedex.app.ui.theme.timerStyle

/**
 * Status section showing the VPN connection state.
 */
@Composable
fun StatusSection(
    vpnState: VpnState,
    trustedState: TrustedConnectionState = TrustedConnectionState.Disconnected,
    showResetHint: Boolean = false,
    onOpenVpnSettings: (() -> Unit)? = null
) {
    // Theme-extension colours, read once per composition and shared by every branch below.
    val colors = DradeDexTheme.extendedColors
    // A connect request while the tunnel is still fully down is shown as a preparation phase.
    if (trustedState is TrustedConnectionState.Connecting && vpnState is VpnState.Disconnected) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "PREPARING",
                modifier = Modifier
                    .testTag("home_status_label")
                    .semantics { stateDescription = "PREPARING" },
                style = badgeStyle.copy(
                    fontSize = 13.sp,
                    letterSpacing = 3.sp
                ),
                color = colors.connecting
            )
            // The reset hint is drawn only in this preparation phase, and only when the caller
            // asks for it.
            if (showResetHint) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "tap power button to reset",
                    style = badgeStyle.copy(
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    ),
                    color = colors.connecting.copy(alpha = 0.75f)
                )
            }
        }
        // Returning here is required: without it the when below would also match Connecting and
        // draw a second, CONNECTING label under this one.
        return
    }
    // The label follows trustedState one-to-one; vpnState only supplies details
    // such as the timer start, the target server name and the pause reason.
    when (trustedState) {
        is TrustedConnectionState.Protected -> {
            // Only Connected and Reconnecting carry a start time. The takeIf turns zero or
            // negative values into null, so connectedAt = 0 falls through to the plain PROTECTED
            // text instead of a timer.
            val connectedAt = when (vpnState) {
                is VpnState.Connected -> vpnState.connectedAt
                is VpnState.Reconnecting -> vpnState.connectedAt
                else -> null
            }?.takeIf { it > 0L }
            if (connectedAt != null) {
                // A Reconnecting raw state under a Protected trusted state freezes the timer and
                // makes it pulse, rather than dropping the PROTECTED label.
                ConnectionTimer(
                    connectedAt = connectedAt,
                    isPaused = vpnState is VpnState.Reconnecting,
                    label = "PROTECTED",
                    description = "PROTECTED"
                )
            } else {
                Text(
                    text = "PROTECTED",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "PROTECTED" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.connected
                )
            }
        }
        is TrustedConnectionState.Connecting -> {
            Text(
                text = "CONNECTING",
                modifier = Modifier
                    .testTag("home_status_label")
                    .semantics { stateDescription = "CONNECTING" },
                style = badgeStyle.copy(
                    fontSize = 13.sp,
                    letterSpacing = 3.sp
                ),
                color = colors.connecting
            )
            // The progress message is read only when the raw state is Connecting. For any other
            // raw state, or a null message, only the CONNECTING label is shown and no spacer is
            // added.
            val connectVpnState = vpnState as? VpnState.Connecting
            connectVpnState?.progress?.message?.let { msg ->
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = msg,
                    fontSize = 11.sp,
                    color = colors.connecting.copy(alpha = 0.8f)
                )
            }
        }
        is TrustedConnectionState.Switching -> {
            // The target name comes from whichever raw state carries a server. If none does, or
            // the server is null, the second line reads "to new server".
            val targetName = when (vpnState) {
                is VpnState.Reconnecting -> vpnState.server?.name
                is VpnState.Connected -> vpnState.server?.name
                is VpnState.Connecting -> vpnState.progress.server?.name
                else -> null
            } ?: "new server"
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "SWITCHING SERVER",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "SWITCHING SERVER" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.connecting
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "to $targetName",
                    style = badgeStyle.copy(
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    ),
                    color = colors.connecting.copy(alpha = 0.75f)
                )
            }
        }
        is TrustedConnectionState.Restoring -> {
            // Restoring ignores vpnState entirely and shows a fixed two-line message.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "RECONNECTING",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "RECONNECTING" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.reconnecting
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Restoring connection…",
                    style = badgeStyle.copy(
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    ),
                    color = colors.reconnecting.copy(alpha = 0.75f)
                )
            }
        }
        is TrustedConnectionState.Reconnecting -> {
            // Only a Connected raw state counts as verifying. Any other raw state, including
            // Reconnecting, drops to the RECONNECTING label in the else branch.
            val connected = when (vpnState) {
                is VpnState.Connected -> vpnState
                else -> null
            }
            if (connected != null) {
                // Unlike the Protected branch, connectedAt is nullable here, so both null and
                // non-positive values lead to the static label.
                val connectedAt = connected.connectedAt?.takeIf { it > 0L }
                if (connectedAt != null) {
                    // With a valid start time, keep showing the running timer while
                    // the connection is being verified.
                    ConnectionTimer(
                        connectedAt = connectedAt,
                        isPaused = false,
                        label = "VERIFYING CONNECTION",
                        description = "VERIFYING CONNECTION"
                    )
                } else {
                    // No timestamp yet — label the state explicitly.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "VERIFYING CONNECTION",
                            modifier = Modifier
                                .testTag("home_status_label")
                                .semantics { stateDescription = "VERIFYING CONNECTION" },
                            style = badgeStyle.copy(
                                fontSize = 13.sp,
                                letterSpacing = 3.sp
                            ),
                            color = colors.connected
                        )
                    }
                }
            } else {
                // The raw tunnel is not up, so the reconnecting colour is used instead of the
                // connected one.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "RECONNECTING",
                        modifier = Modifier
                            .testTag("home_status_label")
                            .semantics { stateDescription = "RECONNECTING" },
                        style = badgeStyle.copy(
                            fontSize = 13.sp,
                            letterSpacing = 3.sp
                        ),
                        color = colors.reconnecting
                    )
                }
            }
        }
        is TrustedConnectionState.PausedNoNet -> {
            // The pause reason exists only on a Reconnecting raw state. Any other raw state is
            // treated as UNKNOWN, which leads to the waiting message.
            val recon = vpnState as? VpnState.Reconnecting
            val pauseReason = recon?.pauseReason ?: VpnPauseReason.UNKNOWN
            // Only NET_BLOCKED changes the headline. Every other reason shows VPN PAUSED.
            val label = if (pauseReason == VpnPauseReason.NET_BLOCKED) "BLOCKED" else "VPN PAUSED"
            val labelColor = colors.reconnecting
            val waitingMessage = "will reconnect when network is available"
            // Branch order matters: NET_BLOCKED wins first, then NO_NETWORK or the noNetwork flag,
            // then NONE or UNKNOWN; any other reason uses its own text. For example, a Connected
            // raw state gives UNKNOWN and so "will reconnect when network is available".
            val detail = when {
                pauseReason == VpnPauseReason.NET_BLOCKED -> pauseReason.pausedUiReason()
                pauseReason == VpnPauseReason.NO_NETWORK || recon?.noNetwork == true -> waitingMessage
                pauseReason == VpnPauseReason.NONE || pauseReason == VpnPauseReason.UNKNOWN -> waitingMessage
                else -> pauseReason.pausedUiReason()
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = label,
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = label },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = labelColor
                )
                // In this branch the detail line is drawn in every case, so the
                // "home_status_detail" tag is always present while paused.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = detail,
                    style = badgeStyle.copy(
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    ),
                    color = labelColor.copy(alpha = 0.7f),
                    modifier = Modifier.testTag("home_status_detail")
                )
            }
        }
        is TrustedConnectionState.Disconnected -> {
            // The trusted state already says disconnected, but a raw Disconnecting state still
            // gets a transitional label until the tunnel is fully down.
            if (vpnState is VpnState.Disconnecting) {
                Text(
                    text = "DISCONNECTING",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "DISCONNECTING" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.connecting
                )
            } else {
                Text(
                    text = "NOT CONNECTED",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "NOT CONNECTED" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.textTertiary
                )
            }
        }
        is TrustedConnectionState.Error -> {
            // Error always shows NOT PROTECTED. The reason line and its spacer appear only when a
            // reason string is present.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "NOT PROTECTED",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "NOT PROTECTED" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.vpnError
                )
                trustedState.reason?.let { reason ->
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = reason,
                        style = badgeStyle.copy(
                            fontSize = 10.sp,
                            letterSpacing = 1.sp
                        ),
                        color = colors.vpnError.copy(alpha = 0.7f)
                    )
                }
            }
        }
        // Traffic is blocked; optionally offers a shortcut to the system VPN settings.
        is TrustedConnectionState.Blocked -> {
            // Blocked always shows its detail text, padded horizontally so a long explanation
            // wraps inside the screen edges.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "NOT PROTECTED",
                    modifier = Modifier
                        .testTag("home_status_label")
                        .semantics { stateDescription = "NOT PROTECTED" },
                    style = badgeStyle.copy(
                        fontSize = 13.sp,
                        letterSpacing = 3.sp
                    ),
                    color = colors.vpnError
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = trustedState.detail,
                    style = badgeStyle.copy(
                        fontSize = 10.sp,
                        letterSpacing = 1.sp
                    ),
                    color = colors.vpnError.copy(alpha = 0.85f),
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .testTag("home_status_always_on_dead_tunnel")
                )
                // The settings link needs both the state's flag and a caller-supplied callback. If
                // either is missing, nothing tappable is drawn.
                if (trustedState.openVpnSettings && onOpenVpnSettings != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Clickable comes before padding in the modifier chain, so the 8 dp padding
                    // around the text is part of the tappable area.
                    Text(
                        text = "Open system VPN settings",
                        style = badgeStyle.copy(
                            fontSize = 11.sp,
                            letterSpacing = 1.sp
                        ),
                        color = colors.connecting,
                        modifier = Modifier
                            .clickable(onClick = onOpenVpnSettings)
                            .padding(8.dp)
                            .testTag("home_open_vpn_settings")
                            .semantics { stateDescription = "Open system VPN settings" }
                    )
                }
            }
        }
    }
}

/**
 * Connection timer with optional pulsing effect for paused state.
 */
@Composable
fun ConnectionTimer(connectedAt: Long, isPaused: Boolean = false, label: String = "PROTECTED", description: String = "PROTECTED") {
    // Extended colours supply the label colour, and the Material scheme supplies the timer digits'
    // colour.
    val colors = DradeDexTheme.extendedColors
    val cs = MaterialTheme.colorScheme
    // Use connectedAt as the start time when it looks like an epoch-millis timestamp,
    // otherwise fall back to the current time.
    val effectiveStart = remember(connectedAt) {
        // The result is remembered per connectedAt, so the fallback "now" is captured once. A
        // too-small value therefore starts at 00:00:00 and counts up from there instead of
        // resetting on each recomposition.
        if (connectedAt >= 1_000_000_000_000L) connectedAt else System.currentTimeMillis()
    }
    // The state is seeded with the elapsed time right away, so the first frame is already correct
    // before the effect runs. coerceAtLeast(0) keeps a start time in the future from showing a
    // negative duration.
    val duration = remember(effectiveStart) { mutableLongStateOf(
        (System.currentTimeMillis() - effectiveStart).coerceAtLeast(0L)
    ) }

    // Keying on both values cancels the running loop and starts a new one whenever the start time
    // changes or pause is toggled.
    LaunchedEffect(effectiveStart, isPaused) {
        if (isPaused) {
            // While paused, show a single snapshot instead of ticking.
            duration.longValue = (System.currentTimeMillis() - effectiveStart).coerceAtLeast(0L)
        } else {
            // The loop ends only when the effect is cancelled, which happens at the delay
            // suspension point. Each tick recomputes from the wall clock, so delay drift never
            // builds up.
            while (true) {
                duration.longValue = (System.currentTimeMillis() - effectiveStart).coerceAtLeast(0L)
                delay(1000)
            }
        }
    }

    val elapsed = duration.longValue
    // Example: elapsed 3,725,000 ms gives hours 1, minutes 125,000 / 60,000 = 2 and seconds 5,000
    // / 1,000 = 5, which format as 01:02:05. Hours are not wrapped at 24.
    val hours = elapsed / 3600000
    val minutes = (elapsed % 3600000) / 60000
    val seconds = (elapsed % 60000) / 1000

    // Pulse the timer's opacity between 1.0 and 0.5 while paused.
    val pulseAlpha = if (isPaused) {
        // The transition exists only while paused, so each new pause restarts the fade from full
        // opacity at 1.0.
        val infiniteTransition = rememberInfiniteTransition(label = "timer_pause")
        infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 0.5f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pause_alpha"
        ).value
    } else {
        // When not paused, the column stays fully opaque.
        1f
    }

    // The alpha applies to the whole column, so the digits and the label pulse together.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.alpha(pulseAlpha)
    ) {
        // %02d pads to at least two digits, so 100 or more hours simply prints a wider hour field.
        Text(
            text = String.format("%02d:%02d:%02d", hours, minutes, seconds),
            modifier = Modifier.testTag("home_connection_timer"),
            style = timerStyle,
            color = cs.onSurface
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The visible label and the accessibility description are separate parameters, although
        // every call in this file passes the same text for both.
        Text(
            text = label,
            modifier = Modifier
                .testTag("home_status_label")
                .semantics { stateDescription = description },
            style = badgeStyle,
            color = colors.connected
        )
    }
}

/**
 * Connection progress details shown during connecting.
 */
@Composable
fun ConnectionProgressDetails(progress: ConnectionProgress) {
    // Supplies the bar, track and retry-counter colours.
    val colors = DradeDexTheme.extendedColors
    val elapsed = remember { mutableIntStateOf(0) }

    LaunchedEffect(progress.startTime) {
        while (true) {
            elapsed.intValue = ((System.currentTimeMillis() - progress.startTime) / 1000).toInt()
            delay(1000)
        }
    }

    // The top padding separates these details from whatever the caller places above them.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Progress bar
        val animatedProgress by animateFloatAsState(
            targetValue = progress.step.progress,
            animationSpec = tween(300),
            label = "progress"
        )
        // Passing a lambda lets the indicator read the animated value as it draws, while the value
        // eases over 300 ms toward step.progress each time the step changes.
        LinearProgressIndicator(
            progress = { animatedProgress },
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = colors.connecting,
            trackColor = colors.idleRing.copy(alpha = 0.4f),
            strokeCap = StrokeCap.Round
        )

        // Retry counter
        if (progress.attemptNumber > 1) {
            // The counter appears only from the second attempt on, e.g. "Attempt 2 of 3". A first
            // attempt shows only the bar.
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Attempt ${progress.attemptNumber} of ${progress.maxAttempts}",
                fontSize = 11.sp,
                color = colors.vpnError
            )
        }
    }
}

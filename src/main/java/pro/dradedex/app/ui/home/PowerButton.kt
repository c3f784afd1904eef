/*
 * Draws a circular power button whose glow, ring, border gradient and icon colors follow the
 * combined VPN and trusted-connection state, and passes taps to the caller through a debounce.
 * PowerButton turns both states into boolean flags on each recomposition. It picks colors by a
 * fixed priority order and animates the changes. rememberLoopProgress runs a frame-clock loop that
 * yields a smooth 0 to 1 value, which drives a pulse ring and an expanding, fading ring. Click
 * handling reads the latest flags and callback through rememberUpdatedState holders, so the
 * remembered lambda never acts on stale values.
 */
package pro.dradedex.app.ui.home

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.theme.DradeDexTheme

/**
 * Power button with state-driven ring and icon colors, a pulse ring while protected
 * and an expanding ring while a connection change is in progress.
 */
@Composable
fun PowerButton(
    vpnState: VpnState,
    trustedState: TrustedConnectionState = TrustedConnectionState.Disconnected,
    canDisconnect: Boolean = false,
    onClick: () -> Unit
) {
    val c = DradeDexTheme.extendedColors
    // The host view is used only to fire haptic feedback on each tap.
    val view = LocalView.current

    val isConnected = vpnState is VpnState.Connected
    val isTrustedConnecting = trustedState is TrustedConnectionState.Connecting
    // A trusted start counts as pending only while the VPN still reports Disconnected; once the
    // VPN reports any other state, that state drives the flags instead.
    val isTrustedStartPending = isTrustedConnecting && vpnState is VpnState.Disconnected
    val isConnecting = vpnState is VpnState.Connecting || isTrustedStartPending
    val isDisconnecting = vpnState is VpnState.Disconnecting
    val isReconnecting = vpnState is VpnState.Reconnecting
    val isError = vpnState is VpnState.Error
    val isProtected = trustedState is TrustedConnectionState.Protected
    val isSwitching = trustedState is TrustedConnectionState.Switching
    val isRestoring = trustedState is TrustedConnectionState.Restoring
    val isTrustedReconnecting = trustedState is TrustedConnectionState.Reconnecting
    val isTrustedRecovering = isTrustedReconnecting || isRestoring
    // A trusted reconnect while the VPN still reports Connected is drawn like Protected (connected
    // color and pulse) rather than as recovery.
    val reconnectingWhileConnected = isTrustedReconnecting && isConnected
    val isPausedNoNet = trustedState is TrustedConnectionState.PausedNoNet
    val isTrustedError = trustedState is TrustedConnectionState.Error
    val isBlocked = trustedState is TrustedConnectionState.Blocked
    // Only true when a start is pending and the caller allows disconnecting; it changes the
    // accessibility label and adds the recovery test tag.
    val canRecoverDisconnect = isTrustedStartPending && canDisconnect

    // Debounce: prevent rapid toggling via click cooldown + pending-start check.
    // rememberUpdatedState ensures the closure always reads the latest value.
    val trustedStartPendingState = rememberUpdatedState(isTrustedStartPending)
    val canDisconnectState = rememberUpdatedState(canDisconnect)
    val onClickState = rememberUpdatedState(onClick)
    // Starts at 0, and elapsedRealtime counts from boot, so the first click passes the 500 ms
    // check.
    var lastClickTime by remember { mutableLongStateOf(0L) }

    // Read state inside remember block so it captures the LATEST value when invoked,
    // not the value from the last recomposition when the closure was created.
    val handleClick: () -> Unit = remember {
        {
            val now = SystemClock.elapsedRealtime()

            // Clicks within 500 ms of the last accepted click are ignored, and so are clicks while a
            // trusted start is pending that can't be disconnected yet.
            val clickAllowed = !(trustedStartPendingState.value && !canDisconnectState.value)

            // Rejected clicks don't update lastClickTime, so the cooldown runs from the last
            // accepted click: accepted at 10000, dropped at 10300, accepted at 10500.
            if (now - lastClickTime >= 500 && clickAllowed) {
                lastClickTime = now
                // Invoked through the holder, so a new onClick passed on a later recomposition is
                // the one called.
                onClickState.value()
            }
        }
    }

    // Animate ring color (slower transition than the icon)
    val ringColor by animateColorAsState(
        targetValue = when {
            // The first matching branch wins, so Protected overrides every other flag, and Blocked
            // and trusted Error share the error color.
            isProtected || reconnectingWhileConnected -> c.connected
            isSwitching -> c.connecting
            isBlocked || isTrustedError -> c.vpnError
            isPausedNoNet -> c.textTertiary
            isTrustedRecovering -> c.reconnecting
            isDisconnecting -> c.disconnecting
            isTrustedConnecting -> c.connecting
            else -> c.idleRing
        },
        animationSpec = tween(600),
        label = "ringColor"
    )

    // Uses the same priority as the ring and differs only in the idle fallback and the shorter 400
    // ms tween, so the icon settles before the ring.
    val iconColor by animateColorAsState(
        targetValue = when {
            isProtected || reconnectingWhileConnected -> c.connected
            isSwitching -> c.connecting
            isBlocked || isTrustedError -> c.vpnError
            isPausedNoNet -> c.textTertiary
            isTrustedRecovering -> c.reconnecting
            isDisconnecting -> c.disconnecting
            isTrustedConnecting -> c.connecting
            else -> c.idleIcon
        },
        animationSpec = tween(400),
        label = "iconColor"
    )

    // Button scale
    val scale by animateFloatAsState(
        targetValue = 1f,
        animationSpec = spring(stiffness = Spring.StiffnessLow),
        label = "scale"
    )

    val pulseActive = isProtected || reconnectingWhileConnected
    // Leaves out the reconnecting-while-connected case, which shows the pulse ring instead.
    val connectingActive = !reconnectingWhileConnected &&
        (isTrustedConnecting || isSwitching || isTrustedRecovering || isPausedNoNet || isDisconnecting)
    val pulseProgress = rememberLoopProgress(active = pulseActive, periodMs = 2500)
    // Progress 0 to 1 maps to scale 1.00 to 1.06.
    val pulseScale = 1f + pulseProgress * 0.06f
    val connectingProgress = rememberLoopProgress(active = connectingActive, periodMs = 1200)
    val connectingRingScale = 1f + connectingProgress * 0.12f
    // At progress 0 the ring is at scale 1.00 and alpha 0.40. At 0.5 it is 1.06 and 0.24. At 1 it
    // is 1.12 and 0.08, so it fades as it grows.
    val connectingRingAlpha = 0.4f - (connectingProgress * 0.32f)

    // Follows the color priority, but Blocked has no branch, so a blocked state gets the idle
    // gradient. The error gradient fades to alpha 0.4 and the idle one to 0.3; the rest fade to
    // 0.5.
    val ringGradient = when {
        isProtected || reconnectingWhileConnected -> listOf(
            c.connected,
            c.connected.copy(alpha = 0.5f)
        )
        isSwitching -> listOf(
            c.connecting,
            c.connecting.copy(alpha = 0.5f)
        )
        isPausedNoNet -> listOf(
            c.textTertiary,
            c.textTertiary.copy(alpha = 0.5f)
        )
        isTrustedRecovering -> listOf(
            c.reconnecting,
            c.reconnecting.copy(alpha = 0.5f)
        )
        isDisconnecting -> listOf(
            c.disconnecting,
            c.disconnecting.copy(alpha = 0.5f)
        )
        isTrustedConnecting -> listOf(
            c.connecting,
            c.connecting.copy(alpha = 0.5f)
        )
        isTrustedError -> listOf(
            c.vpnError,
            c.vpnError.copy(alpha = 0.4f)
        )
        else -> listOf(
            c.idleRing,
            c.idleRing.copy(alpha = 0.3f)
        )
    }

    // Paired with indication = null below, so a tap shows no ripple and the haptic tick is the
    // only feedback.
    val interactionSource = remember { MutableInteractionSource() }

    Box(modifier = Modifier.size(220.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Strongest glow while pulsing, weaker for transitions and pause, faint when idle.
            val glowAlpha = when {
                pulseActive -> 0.12f
                isSwitching || isTrustedRecovering || isTrustedConnecting -> 0.10f
                isPausedNoNet -> 0.08f
                isDisconnecting -> 0.10f
                else -> 0.04f
            }
            // 0.7 of the smaller side, about 154 dp for the 220 dp box, which is more than the
            // box's 110 dp half-width.
            val radius = size.minDimension * 0.7f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        ringColor.copy(alpha = glowAlpha),
                        ringColor.copy(alpha = glowAlpha * 0.2f),
                        Color.Transparent
                    ),
                    radius = radius
                ),
                radius = radius
            )
        }

        // Ambient ripple for pulsing states.
        if (pulseActive) {
            // Sits between the 180 dp button and the 220 dp box and grows to about 208 dp at full
            // pulse.
            Canvas(
                modifier = Modifier
                    .size(196.dp)
                    .scale(pulseScale)
            ) {
                drawCircle(
                    color = ringColor.copy(alpha = 0.3f),
                    style = Stroke(width = 2.5.dp.toPx())
                )
            }
        }

        if (connectingActive) {
            // At its largest scale of 1.12 this ring reaches about 220 dp, the full box size.
            Canvas(
                modifier = Modifier
                    .size(196.dp)
                    .scale(connectingRingScale)
            ) {
                drawCircle(
                    color = ringColor.copy(alpha = connectingRingAlpha),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }

        // The border is drawn before the clip, and the background is filled after it, so the fill
        // is circular. The infinite gradient end resolves to the box size, so the border gradient
        // runs diagonally from top-left to bottom-right.
        Box(
            modifier = Modifier
                .size(180.dp)
                .scale(scale)
                .border(
                    width = 3.dp,
                    brush = Brush.linearGradient(
                        colors = ringGradient,
                        start = Offset.Zero,
                        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                    ),
                    shape = CircleShape
                )
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(c.buttonFill, c.buttonFillEdge)
                    )
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // Fires on every tap, including taps that the debounce then drops.
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    handleClick()
                }
                .semantics {
                    // The recovery label comes first. The rest go by the VPN state alone, so a
                    // pending trusted start that can't be disconnected reads "Cancel connection"
                    // through isConnecting.
                    contentDescription = when {
                        canRecoverDisconnect -> "Reset stuck connection start"
                        isConnected -> "Disconnect VPN"
                        isDisconnecting -> "Disconnecting VPN"
                        isReconnecting -> "Cancel reconnection"
                        isConnecting -> "Cancel connection"
                        isError -> "Retry connection"
                        else -> "Connect VPN"
                    }
                }
                .then(if (canRecoverDisconnect) Modifier.testTag("home_power_recovery") else Modifier)
                .testTag("home_power_button"),
            contentAlignment = Alignment.Center
        ) {
            // Has no description of its own because the button's semantics supply the label.
            Icon(
                imageVector = Icons.Default.PowerSettingsNew,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = iconColor
            )
        }
    }
}

/**
 * Returns a value that eases 0 to 1 and back once per period while active, and 0 when inactive or
 * when the period is not positive. A LaunchedEffect keyed on both arguments restarts the loop when
 * either one changes.
 */
@Composable
private fun rememberLoopProgress(active: Boolean, periodMs: Long): Float {
    val progress = remember { mutableFloatStateOf(0f) }
    // A key change cancels the running loop. The inactive branch then resets progress to 0 and
    // ends without looping.
    LaunchedEffect(active, periodMs) {
        if (!active || periodMs <= 0L) {
            progress.floatValue = 0f
            return@LaunchedEffect
        }

        // The first frame's timestamp is the start, so each new run begins at progress 0.
        val startNanos = withFrameNanos { it }
        // Each pass suspends until the next frame, and the loop ends only when the effect is
        // cancelled.
        while (true) {
            val elapsedMs = ((withFrameNanos { it } - startNanos) / 1_000_000L)
            val fraction = (elapsedMs % periodMs).toFloat() / periodMs.toFloat()
            // The sine is shifted by a quarter turn. Fraction 0 gives 0, 0.25 gives 0.5, and 0.5
            // gives 1. For example, with a 1200 ms period and 1500 ms elapsed, the remainder is
            // 300, the fraction is 0.25, and progress is 0.5.
            progress.floatValue = (sin(fraction * 2.0 * PI - (PI / 2)) + 1.0).div(2.0).toFloat()
        }
    }
    // Reading floatValue during composition makes the caller recompose on each frame while the
    // loop runs.
    return progress.floatValue
}

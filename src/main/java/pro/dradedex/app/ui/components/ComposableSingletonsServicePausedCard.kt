/*
 * Holds shared composable lambda instances for ServicePausedCard: the "My account" and "Try again"
 * button contents, plus three preview pairs. In each pair, the inner lambda calls
 * ServicePausedCard with one VpnError case and 16 dp padding. The outer lambda then passes that
 * inner instance as the content of a Surface. The outer lambdas read the inner fields only when
 * they are invoked, so each preview shows its card drawn on a Surface.
 */
package pro.dradedex.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.domain.model.VpnError

// Shared composable lambda instances for ServicePausedCard and its previews.
internal object `ComposableSingletons$ServicePausedCardKt` {
  internal val `lambda$-1322159580`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1322159580, false, @Composable { _: RowScope ->
      Text(text = "My account", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }) as @Composable RowScope.() -> Unit

  /**
   * Emits a 16 dp refresh icon, an 8 dp spacer and the label inside the caller's row, so the icon
   * appears just before the text with a fixed gap.
   */
  internal val `lambda$-969645704`: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -969645704,
    false,
    @Composable { _: RowScope ->
      Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(
          16.dp))
      Spacer(modifier = Modifier.width(width = 8.dp))
      Text(text = "Try again", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }) as @Composable RowScope.() -> Unit

  internal val `lambda$-952070778`: @Composable () -> Unit = composableLambdaInstance(
    -952070778,
    false,
    @Composable {
      // Quota preview where used equals limit (350 of 350), which shows the fully used quota case.
      ServicePausedCard(error = VpnError.QuotaExceeded(used = 350.0f, limit = 350.0f),
          modifier = Modifier.padding(
            all = 16.dp))
    }) as @Composable () -> Unit

  internal val `lambda$-1625650197`: @Composable () -> Unit = composableLambdaInstance(
    -1625650197,
    false,
    @Composable {
      // The Surface supplies the theme's surface background and content color, so the card preview
      // does not render on a bare canvas.
      Surface(content = `lambda$-952070778`)
    }) as @Composable () -> Unit

  internal val `lambda$1487420185`: @Composable () -> Unit = composableLambdaInstance(
    1487420185,
    false,
    @Composable {
      // Device-limit preview where active devices (3) equal the maximum allowed (3), which shows
      // the limit-reached case.
      ServicePausedCard(error = VpnError.DeviceLimitExceeded(activeDevices = 3, maxDevices = 3),
          modifier = Modifier.padding(all = 16.dp))
    }) as @Composable () -> Unit

  internal val `lambda$2002852286`: @Composable () -> Unit = composableLambdaInstance(
    2002852286,
    false,
    @Composable {
      Surface(content = `lambda$1487420185`)
    }) as @Composable () -> Unit

  internal val `lambda$-160260615`: @Composable () -> Unit = composableLambdaInstance(
    -160260615,
    false,
    @Composable {
      // Subscription-expired preview; expiresAt is passed as a plain String, not a parsed date
      // type.
      ServicePausedCard(error = VpnError.SubscriptionExpired(expiresAt = "2026-05-01"),
          modifier = Modifier.padding(all = 16.dp))
    }) as @Composable () -> Unit

  internal val `lambda$1069979422`: @Composable () -> Unit = composableLambdaInstance(1069979422, false, @Composable {
      Surface(content = `lambda$-160260615`)
    }) as @Composable () -> Unit
}

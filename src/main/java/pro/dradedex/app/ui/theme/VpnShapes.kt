/*
 * Fixed corner shapes for app components. The int argument of circle is a percentage, so 50 rounds
 * a square fully into a circle.
 */
package pro.dradedex.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object VpnShapes {
    val circle = RoundedCornerShape(50)
    val serverCard = RoundedCornerShape(12.dp)
    val connectButton = RoundedCornerShape(28.dp)
    val bottomSheet = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    val errorBanner = RoundedCornerShape(12.dp)
    val navIndicator = RoundedCornerShape(16.dp)
    val badge = RoundedCornerShape(6.dp)
    val premiumCard = RoundedCornerShape(16.dp)
}

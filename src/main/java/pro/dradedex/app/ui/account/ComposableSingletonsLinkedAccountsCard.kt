/*
 * Holds the fixed content for the linked-accounts card as values of one object, each built once: a
 * one-letter badge and the labels of its remove, cancel and link buttons.
 */
package pro.dradedex.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$LinkedAccountsCardKt` {
    /**
     * The badge color is a fixed ARGB literal, so it stays the same in light and dark themes.
     */
    internal val `lambda$-214173415`: @Composable () -> Unit = {
        Text("G", color = Color(0xFF4285F4), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1922500396`: @Composable RowScope.() -> Unit = {
        Text("Remove", fontSize = 11.sp)
    }

    internal val `lambda$1646016214`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontSize = 11.sp)
    }

    /**
     * Through the RowScope receiver, the add icon, a 4dp gap and the text line up in the caller's
     * row.
     */
    internal val `lambda$-792314211`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Link", fontSize = 12.sp)
    }
}

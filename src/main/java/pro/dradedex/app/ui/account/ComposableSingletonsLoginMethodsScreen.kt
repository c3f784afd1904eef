/*
 * Collects fixed content for the login-methods screen: a title and back icon, a one-letter badge,
 * labels and hints for an email-and-password form with a code field, and the labels of its action
 * buttons. Each lambda only emits text or icons and holds no state. The screen decides where each
 * value goes and what a tap does.
 */
package pro.dradedex.app.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$LoginMethodsScreenKt` {
    internal val `lambda$-1097488417`: @Composable () -> Unit = {
        Text("Login Methods", fontWeight = FontWeight.Bold)
    }

    /**
     * The back icon is tinted onBackground and described as "Back", so it is announced by
     * accessibility services, unlike the unlabeled icons below.
     */
    internal val `lambda$1515719328`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * Uses the same fixed badge color as the linked-accounts card, but at 18sp instead of 16sp;
     * changing the color means editing both literals.
     */
    internal val `lambda$793499768`: @Composable () -> Unit = {
        Text("G", color = Color(0xFF4285F4), fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1986315467`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Link Email", fontSize = 13.sp)
    }

    internal val `lambda$-1240556252`: @Composable () -> Unit = {
        Text("Email address")
    }

    internal val `lambda$-1486985203`: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * Only shows the password rule as text. Nothing here checks the entered value, so the wording
     * has to match whatever check the screen applies.
     */
    internal val `lambda$-179071584`: @Composable () -> Unit = {
        Text("Min 8 chars, A-Z, a-z, 0-9")
    }

    internal val `lambda$-1255316692`: @Composable () -> Unit = {
        Text("Confirm password")
    }

    /**
     * The three Cancel labels, and likewise the two Unlink labels, are separate but identical
     * values, one per place they are used, so a wording or size change has to be made in each.
     */
    internal val `lambda$-1959315608`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontSize = 12.sp)
    }

    internal val `lambda$-2109947201`: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val `lambda$804099743`: @Composable RowScope.() -> Unit = {
        Text("Back", fontSize = 12.sp)
    }

    internal val `lambda$-1299920184`: @Composable RowScope.() -> Unit = {
        Text("Resend", fontSize = 12.sp)
    }

    internal val `lambda$1603998848`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontSize = 12.sp)
    }

    /**
     * The icon is tinted onSurfaceVariant and has no description, so only the word "Unlink" is
     * announced.
     */
    internal val `lambda$-808991273`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.LinkOff,
            null,
            Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        Text("Unlink", fontSize = 12.sp)
    }

    internal val `lambda$-471512464`: @Composable RowScope.() -> Unit = {
        Text("Cancel", fontSize = 12.sp)
    }

    internal val `lambda$-1128953401`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.LinkOff,
            null,
            Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        Text("Unlink", fontSize = 12.sp)
    }
}

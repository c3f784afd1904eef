/*
 * Holds the fixed pieces of login-screen UI (icons, labels, notices and a loading spinner) as
 * composable lambdas stored in one object, so each lambda is created once and reused rather than
 * rebuilt on every recomposition. None of them takes parameters or holds state; they read only the
 * Material theme, the VpnDimens and VpnShapes tokens and drawable resources when they are
 * composed. Their receiver types decide which slot each can fill: RowScope matches button content,
 * ColumnScope matches Card content, AnimatedVisibilityScope matches AnimatedVisibility content,
 * and a plain lambda fits slots such as a text field label.
 */
package pro.dradedex.app.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import pro.dradedex.app.R
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnShapes

object `ComposableSingletons$LoginScreenKt` {

    //region Lambda-backed @Composable singletons
    internal val `lambda$1708046232` = @Composable {
        // The "Back" description gives screen readers a label, because the arrow has no visible
        // text beside it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }

    /**
     * The stroke is fixed at 3.dp while the diameter follows iconSizeLg, so changing that token
     * resizes the ring but keeps its line weight.
     */
    internal val `lambda$1921570004`: @Composable AnimatedVisibilityScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(VpnDimens.iconSizeLg),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 3.dp,
        )
    }

    /**
     * The onPrimaryContainer text colour only reads well on a primaryContainer background, so the
     * Card that hosts this must use that container colour.
     */
    internal val `lambda$-1095503308`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "This email is already registered with a password. Please sign in with Email instead.",
            modifier = Modifier.padding(VpnDimens.spacingMd),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * The null description is there because the Text in the same row already names the action, so
     * screen readers do not announce it twice.
     */
    internal val `lambda$-1183500748`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(VpnDimens.iconSizeMd))
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Sign in with Email")
    }

    /**
     * No tint is given, so Icon applies the current content colour and the Telegram drawable is
     * drawn as a single colour.
     */
    internal val `lambda$187664223`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_telegram),
            contentDescription = null,
            modifier = Modifier.size(VpnDimens.iconSizeMd),
        )
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Continue with Telegram", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Color.Unspecified turns off tinting, which keeps the Google drawable's own colours.
     */
    internal val `lambda$-524922339`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_google),
            contentDescription = null,
            modifier = Modifier.size(VpnDimens.iconSizeMd),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Continue with Google")
    }

    internal val `lambda$-232811707`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(VpnDimens.iconSizeMd))
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Continue with Email")
    }

    /**
     * Typed as a plain composable with no receiver, so it fits label slots that expect () -> Unit.
     */
    internal val `lambda$-634885616` = @Composable {
        Text("Email address")
    }

    internal val `lambda$1917416058`: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    /**
     * This notice text is repeated word for word in the Card lambda below, so a wording change
     * must be made in both places.
     */
    internal val `lambda$1870633458`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No account found with this email. Confirm your password to create a new account.",
            modifier = Modifier.padding(VpnDimens.spacingMd),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Unlike the ColumnScope version above, this builds its own full-width Card, with bottom
     * spacing of spacingMd, so it can be shown directly as AnimatedVisibility content.
     */
    internal val `lambda$-273389952`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = VpnDimens.spacingMd),
            shape = VpnShapes.serverCard,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Text(
                text = "No account found with this email. Confirm your password to create a new account.",
                modifier = Modifier.padding(VpnDimens.spacingMd),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    internal val `lambda$-352778558` = @Composable {
        Text("Password")
    }

    /**
     * Colouring it with the theme's error colour sets it apart from the neutral field labels
     * around it.
     */
    internal val `lambda$-1277140274` = @Composable {
        Text("Passwords do not match", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1257870777` = @Composable {
        Text("Confirm password")
    }

    internal val `lambda$1668011370`: @Composable RowScope.() -> Unit = {
        Text("Create Account")
    }

    internal val `lambda$120138867`: @Composable RowScope.() -> Unit = {
        Text("Sign In")
    }

    /**
     * onErrorContainer means the hosting Card is expected to use the errorContainer colour, not
     * the primaryContainer used by the other notices.
     */
    internal val `lambda$1890053088`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Wrong password",
            modifier = Modifier.padding(VpnDimens.spacingMd),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * This is one of two "Forgot password?" variants; this one keeps the default text style, while
     * the later one uses bodySmall.
     */
    internal val `lambda$745375979`: @Composable RowScope.() -> Unit = {
        Text("Forgot password?", color = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$-44153311`: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "This email is registered via Google. Please use Google Sign-In to continue.",
            modifier = Modifier.padding(VpnDimens.spacingMd),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val `lambda$406227489`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_google),
            contentDescription = null,
            modifier = Modifier.size(VpnDimens.iconSizeMd),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Sign in with Google")
    }

    /**
     * Smaller bodySmall variant of the earlier "Forgot password?" content.
     */
    internal val `lambda$197938204`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Forgot password?",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$591461625` = @Composable {
        Text("6-digit code")
    }

    internal val `lambda$-2032811697`: @Composable RowScope.() -> Unit = {
        Text("Verify")
    }

    internal val `lambda$294315740`: @Composable RowScope.() -> Unit = {
        Text("Resend code", color = MaterialTheme.colorScheme.primary)
    }

    /**
     * Same label as the earlier "6-digit code" lambda, but a separate instance, so each can be
     * changed on its own.
     */
    internal val `lambda$-1200391616` = @Composable {
        Text("6-digit code")
    }

    internal val `lambda$1647406121` = @Composable {
        Text("New password")
    }

    /**
     * The label names both steps, setting the new password and signing in, as a single action.
     */
    internal val `lambda$1768820650`: @Composable RowScope.() -> Unit = {
        Text("Set new password & sign in")
    }
    //endregion
}

package pro.dradedex.app.ui.account

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.R
import pro.dradedex.app.data.api.models.ProviderInfo
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * The account's login methods: Telegram, Google and email, each linked (with Unlink) or not (with
 * Link). Email is linked in two steps, the form and then the code that the server mails.
 */
@Composable
fun LoginMethodsScreen(
    providers: List<ProviderInfo>,
    linkingState: LinkingState,
    isLoading: Boolean,
    providersLoaded: Boolean,
    emailLinkStep: EmailLinkStep,
    onLinkTelegram: () -> Unit,
    onLinkGoogle: () -> Unit,
    onLinkEmail: (email: String, password: String) -> Unit,
    onVerifyEmailLinkCode: (code: String) -> Unit,
    onResendEmailLinkCode: () -> Unit,
    onResetEmailLinkFlow: () -> Unit,
    onUnlinkProvider: (providerId: String) -> Unit,
    onClearLinkingStateProp: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBackClick)
    val busy = linkingState is LinkingState.Loading
    val linked = providers.associateBy { it.provider.lowercase() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
            .testTag("login_methods_screen")
    ) {
        Row(
            modifier = Modifier.padding(VpnDimens.spacingXs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground)
            }
            Text("Login Methods", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }

        if (isLoading && !providersLoaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnDimens.screenPaddingHorizontal)
        ) {
            LinkingMessage(linkingState, onClearLinkingStateProp)

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = VpnShapes.serverCard,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
                )
            ) {
                ProviderRow(
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_telegram),
                            null,
                            Modifier.size(20.dp),
                            tint = DradeDexTheme.extendedColors.telegram
                        )
                    },
                    title = "Telegram",
                    info = linked["telegram"],
                    enabled = !busy,
                    onLink = onLinkTelegram,
                    onUnlink = onUnlinkProvider
                )
                RowDivider()
                ProviderRow(
                    icon = { Text("G", color = Color(0xFF4285F4), fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                    title = "Google",
                    info = linked["google"],
                    enabled = !busy,
                    onLink = onLinkGoogle,
                    onUnlink = onUnlinkProvider
                )
                RowDivider()
                ProviderRow(
                    icon = { Icon(Icons.Default.Email, null, Modifier.size(20.dp), MaterialTheme.colorScheme.primary) },
                    title = "Email",
                    info = linked["email"],
                    enabled = !busy,
                    onLink = null,
                    onUnlink = onUnlinkProvider
                )
                if (linked["email"] == null) {
                    EmailLinkSection(
                        step = emailLinkStep,
                        busy = busy,
                        onLinkEmail = onLinkEmail,
                        onVerifyCode = onVerifyEmailLinkCode,
                        onResend = onResendEmailLinkCode,
                        onReset = onResetEmailLinkFlow
                    )
                }
            }
            Spacer(Modifier.height(VpnDimens.spacingLg))
        }
    }
}

/** Loading, success or error of the last link action; tapping a message clears it. */
@Composable
private fun LinkingMessage(linkingState: LinkingState, onClear: () -> Unit) {
    val (text, color) = when (linkingState) {
        is LinkingState.Loading -> null to MaterialTheme.colorScheme.primary
        is LinkingState.Error -> linkingState.message to MaterialTheme.colorScheme.error
        is LinkingState.Success -> linkingState.message to DradeDexTheme.extendedColors.connected
        LinkingState.Idle -> return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = VpnDimens.spacingMd)
            .clip(VpnShapes.errorBanner)
            .background(color.copy(alpha = 0.12f))
            .clickable(enabled = text != null, onClick = onClear)
            .padding(VpnDimens.spacingMd)
            .testTag("login_methods_message"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (text == null) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(text, color = color, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A linked provider shows what it is linked as and an Unlink button that asks once more before
 * unlinking; an unlinked one shows Link, except email, whose form follows the row.
 */
@Composable
private fun ProviderRow(
    icon: @Composable () -> Unit,
    title: String,
    info: ProviderInfo?,
    enabled: Boolean,
    onLink: (() -> Unit)?,
    onUnlink: (String) -> Unit,
) {
    var confirmUnlink by remember(info) { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnDimens.spacing, vertical = VpnDimens.spacingMd),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center
        ) { icon() }
        Spacer(Modifier.width(VpnDimens.spacingMd))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            Text(
                when {
                    info == null -> "Not linked"
                    !info.identifier.isNullOrBlank() -> info.identifier
                    else -> "Linked"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        when {
            info != null && confirmUnlink -> Row(horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingXs)) {
                TextButton(onClick = { confirmUnlink = false }) { Text("Cancel", fontSize = 12.sp) }
                OutlinedButton(
                    onClick = { confirmUnlink = false; onUnlink(info.provider) },
                    enabled = enabled,
                    modifier = Modifier.testTag("unlink_confirm_${info.provider}")
                ) { UnlinkLabel() }
            }
            info != null -> OutlinedButton(
                onClick = { confirmUnlink = true },
                enabled = enabled,
                modifier = Modifier.testTag("unlink_${info.provider}")
            ) { UnlinkLabel() }
            onLink != null -> Button(onClick = onLink, enabled = enabled) {
                Icon(Icons.Filled.Add, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Link", fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun UnlinkLabel() {
    Icon(Icons.Filled.LinkOff, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.width(6.dp))
    Text("Unlink", fontSize = 12.sp)
}

/** "Link Email" opens the form; after it is sent, the code step replaces it until verified or reset. */
@Composable
private fun EmailLinkSection(
    step: EmailLinkStep,
    busy: Boolean,
    onLinkEmail: (String, String) -> Unit,
    onVerifyCode: (String) -> Unit,
    onResend: () -> Unit,
    onReset: () -> Unit,
) {
    var formOpen by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    val fieldModifier = Modifier.fillMaxWidth()

    Column(Modifier.padding(start = VpnDimens.spacing, end = VpnDimens.spacing, bottom = VpnDimens.spacing)) {
        when {
            step == EmailLinkStep.VERIFY_CODE -> {
                Text(
                    "Enter the code sent to $email",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(VpnDimens.spacingSm))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    placeholder = { Text("6-digit code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = fieldModifier.testTag("email_link_code")
                )
                Spacer(Modifier.height(VpnDimens.spacingSm))
                Row(horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingSm)) {
                    TextButton(onClick = { code = ""; onReset() }) { Text("Back", fontSize = 12.sp) }
                    TextButton(onClick = onResend, enabled = !busy) { Text("Resend", fontSize = 12.sp) }
                    Spacer(Modifier.weight(1f))
                    Button(onClick = { onVerifyCode(code) }, enabled = !busy && code.length == 6) {
                        Text("Verify", fontSize = 12.sp)
                    }
                }
            }
            formOpen -> {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it.trim() },
                    label = { Text("Email address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = fieldModifier.testTag("email_link_address")
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    supportingText = { Text("Min 8 chars, A-Z, a-z, 0-9") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = fieldModifier.testTag("email_link_password")
                )
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it },
                    label = { Text("Confirm password") },
                    isError = confirm.isNotEmpty() && confirm != password,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = fieldModifier.testTag("email_link_confirm")
                )
                Spacer(Modifier.height(VpnDimens.spacingSm))
                Row(horizontalArrangement = Arrangement.spacedBy(VpnDimens.spacingSm)) {
                    TextButton(onClick = { formOpen = false; password = ""; confirm = "" }) {
                        Text("Cancel", fontSize = 12.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = { onLinkEmail(email, password) },
                        enabled = !busy && email.isNotBlank() && password.isNotEmpty() && password == confirm
                    ) { Text("Send code", fontSize = 12.sp) }
                }
            }
            else -> OutlinedButton(onClick = { formOpen = true }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Link Email", fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun RowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
    )
}

/*
 * Renders the sign-in flow as stateless composables. The caller supplies the login state, the
 * email step and the current email, and every user action goes back out through a callback.
 * Provider buttons show first. Tapping an email entry point sets a local flag that reveals the
 * email field, and from then on emailStep alone picks which step composable appears. Each step
 * keeps its typed text in state remembered per current email, so the text resets when the email
 * changes. Loading disables the provider buttons and each step's fields and buttons, but not the
 * back arrow, and shows a spinner.
 */
package pro.dradedex.app.ui.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pro.dradedex.app.R
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Sign-in screen: Telegram, Google, email and QR entry points, then the email form's steps
 * (email → password or registration → code), each driven by LoginViewModel through [state] and
 * [emailStep].
 */
@Composable
fun LoginScreen(
    state: LoginState,
    emailStep: EmailStep,
    currentEmail: String,
    onLoginTelegram: () -> Unit,
    onLoginGoogle: () -> Unit,
    onEmailSubmit: (String) -> Unit,
    onPasswordSubmit: (String) -> Unit,
    onRegisterConfirm: (String, String) -> Unit,
    onVerifyCode: (String) -> Unit,
    onResendCode: () -> Unit,
    onForgotPassword: () -> Unit,
    onResetCodeSubmit: (String, String) -> Unit,
    onBackToEmail: () -> Unit,
    onBackToPassword: () -> Unit,
    onScanQr: () -> Unit = {},
) {
    // Loading is the only state that disables input. Every other state, errors included, leaves
    // the controls usable.
    val isLoading = state is LoginState.Loading
    // The email form is local to the screen until an email is submitted; from then on the
    // view model's step decides what is shown.
    var showEmailForm by remember { mutableStateOf(false) }
    // Seeded from currentEmail only on first composition. Later changes to currentEmail do not
    // overwrite the typed text; only a UseEmail state below replaces it.
    var email by remember { mutableStateOf(currentEmail) }
    LaunchedEffect(state) {
        // Google reported that its email has a password account: the email form opens with it.
        if (state is LoginState.UseEmail) email = state.email
    }
    // The email flow is open if the user opened it or the view model has moved past EMAIL_INPUT.
    // For example, showEmailForm false with PASSWORD_INPUT still counts, which keeps the provider
    // buttons hidden.
    val inEmailFlow = showEmailForm || emailStep != EmailStep.EMAIL_INPUT

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
    ) {
        // The column scrolls vertically, so steps taller than the screen stay reachable.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = VpnDimens.screenPaddingHorizontal,
                    vertical = VpnDimens.screenPaddingVertical
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The back arrow appears only inside the email flow and has no enabled flag, so it
            // still works while loading.
            if (inEmailFlow) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    IconButton(
                        onClick = {
                            when (emailStep) {
                                // At the first step, going back is purely local: the flag is
                                // cleared and the view model is not called, so the provider
                                // buttons return.
                                EmailStep.EMAIL_INPUT -> showEmailForm = false
                                // The password and verification steps go back to the email step
                                // through the view model.
                                EmailStep.PASSWORD_INPUT, EmailStep.VERIFY_CODE -> onBackToEmail()
                                // From the reset code step, going back returns only one step, to
                                // the password, not to the email.
                                EmailStep.RESET_CODE -> onBackToPassword()
                            }
                        },
                        modifier = Modifier.testTag("login_back")
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                }
            }

            Spacer(Modifier.height(VpnDimens.spacingXl))
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(Modifier.height(VpnDimens.spacingSm))
            Text(
                text = "Sign in to protect your connection",
                style = MaterialTheme.typography.bodyMedium,
                color = DradeDexTheme.extendedColors.textTertiary,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(VpnDimens.spacingXl))

            // The error card sits above whatever follows, either the provider buttons or any email
            // step, and shows the state's message unchanged.
            if (state is LoginState.Error) {
                NoticeCard(error = true) {
                    Text(
                        text = state.message,
                        modifier = Modifier
                            .padding(VpnDimens.spacingMd)
                            .testTag("login_error"),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // With the flow closed, the provider list shows. Once it is open, the step below is
            // chosen solely by emailStep.
            if (!inEmailFlow) {
                ProviderButtons(
                    state = state,
                    enabled = !isLoading,
                    onLoginTelegram = onLoginTelegram,
                    onLoginGoogle = onLoginGoogle,
                    onEmail = { showEmailForm = true },
                    onScanQr = onScanQr
                )
            } else {
                when (emailStep) {
                    EmailStep.EMAIL_INPUT -> EmailInputStep(
                        state = state,
                        email = email,
                        onEmailChange = { email = it },
                        enabled = !isLoading,
                        onEmailSubmit = { onEmailSubmit(email.trim()) },
                        onLoginGoogle = onLoginGoogle
                    )
                    // The steps after the first show currentEmail from the caller, not the locally
                    // typed text.
                    EmailStep.PASSWORD_INPUT -> PasswordStep(
                        state = state,
                        currentEmail = currentEmail,
                        enabled = !isLoading,
                        onPasswordSubmit = onPasswordSubmit,
                        onRegisterConfirm = onRegisterConfirm,
                        onForgotPassword = onForgotPassword,
                        onLoginGoogle = onLoginGoogle
                    )
                    EmailStep.VERIFY_CODE -> VerifyCodeStep(
                        currentEmail = currentEmail,
                        enabled = !isLoading,
                        onVerifyCode = onVerifyCode,
                        onResendCode = onResendCode
                    )
                    EmailStep.RESET_CODE -> ResetCodeStep(
                        currentEmail = currentEmail,
                        enabled = !isLoading,
                        onResetCodeSubmit = onResetCodeSubmit
                    )
                }
            }

            Spacer(Modifier.height(VpnDimens.spacingLg))
            // The spinner is animated in and out beneath the content whenever the state is
            // Loading, whatever the step.
            AnimatedVisibility(visible = isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(VpnDimens.iconSizeLg)
                        .testTag("login_progress"),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 3.dp,
                )
            }
        }
    }
}

/**
 * Shows the UseEmail redirect first when it applies, then four entry points. Telegram, Google and
 * QR go straight to the caller, while both email buttons only open the local form.
 */
@Composable
private fun ProviderButtons(
    state: LoginState,
    enabled: Boolean,
    onLoginTelegram: () -> Unit,
    onLoginGoogle: () -> Unit,
    onEmail: () -> Unit,
    onScanQr: () -> Unit,
) {
    // The redirect button runs the same onEmail action as Continue with Email; it is simply placed
    // above the list with an explanation.
    if (state is LoginState.UseEmail) {
        NoticeCard {
            Text(
                text = "This email is already registered with a password. Please sign in with Email instead.",
                modifier = Modifier.padding(VpnDimens.spacingMd),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Button(onClick = onEmail, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(VpnDimens.iconSizeMd))
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text("Sign in with Email")
        }
        Spacer(Modifier.height(VpnDimens.spacingLg))
    }

    Column(verticalArrangement = Arrangement.spacedBy(VpnDimens.spacingMd)) {
        Button(
            onClick = onLoginTelegram,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_telegram"),
            colors = ButtonDefaults.buttonColors(
                containerColor = DradeDexTheme.extendedColors.telegram,
                contentColor = Color.White
            )
        ) {
            // Without a tint argument, the icon takes the button's content colour, which is white
            // here.
            Icon(
                painter = painterResource(R.drawable.ic_telegram),
                contentDescription = null,
                modifier = Modifier.size(VpnDimens.iconSizeMd),
            )
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text("Continue with Telegram", style = MaterialTheme.typography.labelLarge)
        }
        OutlinedButton(
            onClick = onLoginGoogle,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_google")
        ) {
            // An unspecified tint draws the drawable in its own colours instead of recolouring it
            // with the content colour.
            Icon(
                painter = painterResource(R.drawable.ic_google),
                contentDescription = null,
                modifier = Modifier.size(VpnDimens.iconSizeMd),
                tint = Color.Unspecified,
            )
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text("Continue with Google")
        }
        OutlinedButton(
            onClick = onEmail,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_email")
        ) {
            Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(VpnDimens.iconSizeMd))
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text("Continue with Email")
        }
        // The QR entry point calls onScanQr, which does nothing unless the caller passes a
        // handler.
        TextButton(
            onClick = onScanQr,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_qr")
        ) {
            Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(VpnDimens.iconSizeMd))
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text("Scan QR code")
        }
    }
}

/**
 * The field's value and change handler belong to LoginScreen, so typed text survives moving to
 * later steps and back. The submit lambda given here reads that hoisted text.
 */
@Composable
private fun EmailInputStep(
    state: LoginState,
    email: String,
    onEmailChange: (String) -> Unit,
    enabled: Boolean,
    onEmailSubmit: () -> Unit,
    onLoginGoogle: () -> Unit,
) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email address") },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_email_field")
    )
    Spacer(Modifier.height(VpnDimens.spacing))
    Button(
        onClick = onEmailSubmit,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_email_continue")
    ) {
        Text("Continue")
    }
    // A Google redirect appears below the form only for a UseGoogle state.
    UseGoogleNotice(state, enabled, onLoginGoogle)
}

@Composable
private fun PasswordStep(
    state: LoginState,
    currentEmail: String,
    enabled: Boolean,
    onPasswordSubmit: (String) -> Unit,
    onRegisterConfirm: (String, String) -> Unit,
    onForgotPassword: () -> Unit,
    onLoginGoogle: () -> Unit,
) {
    // These states are remembered with currentEmail as key, so a different email discards the
    // password, the confirmation and registration mode. Leaving the step's composition drops them
    // as well.
    var password by remember(currentEmail) { mutableStateOf("") }
    var confirm by remember(currentEmail) { mutableStateOf("") }
    // Registration stays on after a later error (such as a mismatch) until the email changes.
    var registering by remember(currentEmail) { mutableStateOf(false) }
    // Only NeedsRegistration sets the flag. Every other state leaves it as it was, and nothing in
    // this step clears it.
    LaunchedEffect(state) {
        if (state is LoginState.NeedsRegistration) registering = true
    }

    EmailLabel(currentEmail)
    AnimatedVisibility(visible = registering) {
        NoticeCard {
            Text(
                text = "No account found with this email. Confirm your password to create a new account.",
                modifier = Modifier.padding(VpnDimens.spacingMd),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        label = { Text("Password") },
        singleLine = true,
        enabled = enabled,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_password_field")
    )
    // In registration mode, the confirm field and Create Account replace Sign In and both
    // forgot-password links.
    if (registering) {
        Spacer(Modifier.height(VpnDimens.spacingSm))
        // An empty confirm field is never flagged. For example, password "abc" with confirm "ab"
        // shows the error, while confirm "" does not.
        val mismatch = confirm.isNotEmpty() && confirm != password
        OutlinedTextField(
            value = confirm,
            onValueChange = { confirm = it },
            label = { Text("Confirm password") },
            singleLine = true,
            enabled = enabled,
            isError = mismatch,
            supportingText = if (mismatch) {
                { Text("Passwords do not match", color = MaterialTheme.colorScheme.error) }
            } else null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_confirm_field")
        )
        Spacer(Modifier.height(VpnDimens.spacing))
        // Create Account stays enabled even on a mismatch, and both values are handed to the
        // caller as typed.
        Button(
            onClick = { onRegisterConfirm(password, confirm) },
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_register")
        ) {
            Text("Create Account")
        }
    } else {
        Spacer(Modifier.height(VpnDimens.spacing))
        Button(
            onClick = { onPasswordSubmit(password) },
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_sign_in")
        ) {
            Text("Sign In")
        }
        // WrongPassword replaces the small, tagged forgot link with an error card and an untagged
        // link in the default text style. Both links call onForgotPassword.
        if (state is LoginState.WrongPassword) {
            Spacer(Modifier.height(VpnDimens.spacingMd))
            NoticeCard(error = true) {
                Text(
                    text = "Wrong password",
                    modifier = Modifier
                        .padding(VpnDimens.spacingMd)
                        .testTag("login_wrong_password"),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            TextButton(onClick = onForgotPassword, enabled = enabled) {
                Text("Forgot password?", color = MaterialTheme.colorScheme.primary)
            }
        } else {
            TextButton(
                onClick = onForgotPassword,
                enabled = enabled,
                modifier = Modifier.testTag("login_forgot")
            ) {
                Text(
                    text = "Forgot password?",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // The Google redirect also appears at this step, below either button set.
    UseGoogleNotice(state, enabled, onLoginGoogle)
}

@Composable
private fun VerifyCodeStep(
    currentEmail: String,
    enabled: Boolean,
    onVerifyCode: (String) -> Unit,
    onResendCode: () -> Unit,
) {
    // The code resets when currentEmail changes. Verify sends whatever digits are present, even
    // fewer than six.
    var code by remember(currentEmail) { mutableStateOf("") }
    EmailLabel(currentEmail, prefix = "We sent a 6-digit code to")
    CodeField(code, enabled, "login_code_field") { code = it }
    Spacer(Modifier.height(VpnDimens.spacing))
    Button(
        onClick = { onVerifyCode(code) },
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_verify")
    ) {
        Text("Verify")
    }
    // Resend leaves the typed code in the field.
    TextButton(
        onClick = onResendCode,
        enabled = enabled,
        modifier = Modifier.testTag("login_resend")
    ) {
        Text("Resend code", color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun ResetCodeStep(
    currentEmail: String,
    enabled: Boolean,
    onResetCodeSubmit: (String, String) -> Unit,
) {
    // The code and the new password both reset with a new currentEmail. Unlike registration, no
    // confirmation field is shown.
    var code by remember(currentEmail) { mutableStateOf("") }
    var newPassword by remember(currentEmail) { mutableStateOf("") }
    EmailLabel(currentEmail, prefix = "We sent a password reset code to")
    CodeField(code, enabled, "login_reset_code_field") { code = it }
    Spacer(Modifier.height(VpnDimens.spacingSm))
    OutlinedTextField(
        value = newPassword,
        onValueChange = { newPassword = it },
        label = { Text("New password") },
        singleLine = true,
        enabled = enabled,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_new_password_field")
    )
    Spacer(Modifier.height(VpnDimens.spacing))
    // The code and the new password go out together in one call, with no length or emptiness check
    // here.
    Button(
        onClick = { onResetCodeSubmit(code, newPassword) },
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_reset_submit")
    ) {
        Text("Set new password & sign in")
    }
}

@Composable
private fun CodeField(code: String, enabled: Boolean, tag: String, onChange: (String) -> Unit) {
    // Non-digits are dropped and the result is cut to six characters. For example, pasting "12-34
    // 567" leaves "123456".
    OutlinedTextField(
        value = code,
        onValueChange = { onChange(it.filter(Char::isDigit).take(6)) },
        label = { Text("6-digit code") },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}

@Composable
private fun EmailLabel(email: String, prefix: String? = null) {
    Text(
        text = if (prefix != null) "$prefix $email" else email,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = VpnDimens.spacingMd)
    )
}

/** Shown when the entered email belongs to a Google account. */
@Composable
private fun UseGoogleNotice(state: LoginState, enabled: Boolean, onLoginGoogle: () -> Unit) {
    // Returns before anything is emitted, so no stray spacer is left when the state is not
    // UseGoogle.
    if (state !is LoginState.UseGoogle) return
    Spacer(Modifier.height(VpnDimens.spacingLg))
    NoticeCard {
        Text(
            text = "This email is registered via Google. Please use Google Sign-In to continue.",
            modifier = Modifier.padding(VpnDimens.spacingMd),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    OutlinedButton(
        onClick = onLoginGoogle,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("login_use_google")
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_google),
            contentDescription = null,
            modifier = Modifier.size(VpnDimens.iconSizeMd),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(VpnDimens.spacingSm))
        Text("Sign in with Google")
    }
}

/**
 * Error cards use the error container colour and all others the primary container; callers choose
 * the matching on-container text colour. The bottom padding separates each card from what follows.
 */
@Composable
private fun NoticeCard(error: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = VpnDimens.spacingMd),
        shape = VpnShapes.serverCard,
        colors = CardDefaults.cardColors(
            containerColor = if (error) MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.primaryContainer
        ),
        content = content
    )
}

/*
 * Draws the sign-in screen as one scrolling column whose middle part switches among four modes. A
 * pending second factor on the view model takes precedence; otherwise the local sub value picks
 * the main, reset or backup-code form. Field texts live in remembered holders that survive mode
 * switches, so an email typed once is reused in every mode. Buttons launch the suspend actions on
 * the composition's coroutine scope and pass them the holders themselves. The view model's busy
 * flag disables the submit and provider buttons and shows a progress row, and its error message
 * shows above the form until dismissed.
 */
package app.rentevia.android.auth

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.rentevia.android.BuildConfig
import app.rentevia.android.R
import kotlinx.coroutines.launch

/**
 * Sign-in: email and password, passkey, Google and the bridge providers on [Sub.MAIN], the password
 * reset on [Sub.RESET] and the backup-code sign-in on [Sub.BACKUP]. A pending second factor replaces
 * them all with the code entry.
 */
@Composable
fun LoginScreen(auth: AuthViewModel) {
    // The composition's context. The passkey button casts it to an Activity on each tap, while the
    // Google and bridge buttons pass it on as it is.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the mode is a delegated var. The texts stay MutableState holders, so the action
    // functions receive the holders themselves and can both read and set them.
    var sub by remember { mutableStateOf(Sub.MAIN) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val backupCode = remember { mutableStateOf("") }
    val mfaCode = remember { mutableStateOf("") }
    // The forgot-password link clears this flag. The reset action receives the holder and so can
    // set it.
    val resetSent = remember { mutableStateOf(false) }
    // Read on every composition. While a request runs, the submit, passkey, Google and provider
    // buttons are disabled, but the cancel, back and link buttons stay enabled.
    val busy = auth.isAuthenticating

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        // Decorative, so accessibility services skip it.
        Image(painterResource(R.drawable.emblem), null, Modifier.size(72.dp))
        Text(
            stringResource(
                when {
                    // The second factor is tested first here, in the same order as in the body
                    // below, so the title matches the form shown. Meanwhile sub keeps its value
                    // underneath, so the same mode shows again once the resolver is gone.
                    auth.mfaResolver != null -> R.string.login_title
                    sub == Sub.RESET -> R.string.reset_title
                    sub == Sub.BACKUP -> R.string.backup_title
                    else -> R.string.login_title
                },
            ),
            style = MaterialTheme.typography.headlineSmall,
        )
        // Shown above every mode while the view model holds a message. Nothing on this screen
        // clears it on a mode switch; only the close button beside it does.
        auth.errorMessage?.let { message ->
            Row(Modifier.widthIn(max = 420.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                // The setter is public for this dismiss.
                IconButton(onClick = { auth.errorMessage = null }) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_cancel))
                }
            }
        }
        // Capped at 420dp so the form stays narrow on wide screens, while the outer column and its
        // centred items keep the full width.
        Column(
            Modifier.widthIn(max = 420.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // A pending second factor hides every other mode, whatever sub holds.
                auth.mfaResolver != null -> {
                    // NumberPassword brings a digit keyboard, and Field masks the entered code.
                    Field(mfaCode, R.string.mfa_prompt, KeyboardType.NumberPassword)
                    Button(
                        onClick = { scope.launch { resolveMfaCodeAction(auth, mfaCode) } },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.login_sign_in)) }
                    // The code is cleared before cancelling, so a later challenge starts with an
                    // empty field.
                    TextButton(onClick = { mfaCode.value = ""; auth.cancelMfa() }, Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.action_cancel))
                    }
                }

                sub == Sub.RESET -> {
                    Text(stringResource(R.string.reset_prompt), style = MaterialTheme.typography.bodyMedium)
                    // This is the same email holder as the main and backup forms, so an address
                    // typed there is already filled in here.
                    Field(email, R.string.login_email, KeyboardType.Email)
                    if (resetSent.value) {
                        Text(stringResource(R.string.reset_sent), color = MaterialTheme.colorScheme.primary)
                    }
                    Button(
                        onClick = { scope.launch { sendPasswordResetAction(auth, email, resetSent) } },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.reset_send)) }
                    // Going back to the main form keeps every typed value and the reset note.
                    BackToSignIn { sub = Sub.MAIN }
                }

                sub == Sub.BACKUP -> {
                    Text(stringResource(R.string.backup_prompt), style = MaterialTheme.typography.bodyMedium)
                    Field(email, R.string.login_email, KeyboardType.Email)
                    Field(password, R.string.login_password, KeyboardType.Password)
                    // The Ascii keyboard brings no masking, because Field hides text only for the
                    // two password keyboard types.
                    Field(backupCode, R.string.backup_code_hint, KeyboardType.Ascii)
                    Button(
                        onClick = { scope.launch { signInWithBackupCodeAction(auth, email, password, backupCode) } },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.backup_sign_in)) }
                    // Going back keeps the email, password and backup code, so reopening this mode
                    // shows them again.
                    BackToSignIn { sub = Sub.MAIN }
                }

                else -> {
                    Field(email, R.string.login_email, KeyboardType.Email)
                    Field(password, R.string.login_password, KeyboardType.Password)
                    Button(
                        onClick = { scope.launch { signInWithEmailAction(auth, email, password) } },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.login_sign_in)) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // A new reset starts without the note of an earlier one.
                        TextButton(onClick = { resetSent.value = false; sub = Sub.RESET }) {
                            Text(stringResource(R.string.forgot_password))
                        }
                        // Unlike the reset link, this link clears nothing, so an earlier backup
                        // code is still filled in.
                        TextButton(onClick = { sub = Sub.BACKUP }) {
                            Text(stringResource(R.string.backup_code_link))
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HorizontalDivider(Modifier.weight(1f))
                        Text(
                            stringResource(R.string.or_divider),
                            Modifier.padding(horizontal = 12.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        HorizontalDivider(Modifier.weight(1f))
                    }
                    // Passkey sign-in takes an Activity rather than any Context, hence the cast of
                    // the local context.
                    OutlinedButton(
                        onClick = { scope.launch { signInWithPasskeyAction(auth, context as Activity) } },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.login_with_passkey)) }
                    // Builds without a Google web client id leave the Google button out.
                    if (BuildConfig.HAS_GOOGLE_SIGNIN) {
                        OutlinedButton(
                            onClick = { scope.launch { signInWithGoogleAction(auth, context) } },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.login_with_google)) }
                    }
                    Text(
                        stringResource(R.string.login_with_prompt),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Each pair holds the provider id handed to signInWithBridge and the label for
                    // its button. A provider added here gets a full-width button with the same
                    // busy rule. The call runs directly in onClick, not on the scope, because it
                    // is not a suspend function.
                    listOf(
                        "apple" to R.string.login_with_apple,
                        "vk" to R.string.login_with_vk,
                        "yandex" to R.string.login_with_yandex,
                    ).forEach { (provider, label) ->
                        OutlinedButton(
                            onClick = { auth.signInWithBridge(provider, context) },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(label)) }
                    }
                    // x and bluesky use the same bridge call as the list above. They are shown
                    // side by side as icon-only buttons, with their icon content taken from
                    // AccountScreenSlots.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        IconButton(
                            onClick = { auth.signInWithBridge("x", context) },
                            enabled = !busy,
                            content = AccountScreenSlots.xIcon,
                        )
                        IconButton(
                            onClick = { auth.signInWithBridge("bluesky", context) },
                            enabled = !busy,
                            content = AccountScreenSlots.blueskyIcon,
                        )
                    }
                }
            }
        }
        // Appears under the form for as long as busy holds, next to the disabled buttons.
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.signing_in), Modifier.padding(start = 8.dp))
            }
        }
        // Plain text joined from two resources with a middle dot; it has no click handler.
        Text(
            stringResource(R.string.tos_terms) + "  ·  " + stringResource(R.string.tos_privacy),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Binds one single-line field straight to a state holder. The keyboard type picks the keyboard and
 * also the masking, which applies only to Password and NumberPassword. Email and Ascii fields,
 * such as the backup code, therefore show their text.
 */
@Composable
private fun Field(state: MutableState<String>, label: Int, type: KeyboardType) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        singleLine = true,
        // Passwords and codes stay hidden on screen.
        visualTransformation = if (type == KeyboardType.Password || type == KeyboardType.NumberPassword) {
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Returns to the main mode through the callback without clearing any field.
 */
@Composable
private fun BackToSignIn(onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.back_to_sign_in))
    }
}

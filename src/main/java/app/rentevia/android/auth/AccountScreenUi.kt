/*
 * Builds the account settings screen in Compose and loads the server data it shows. AccountScreen
 * keeps most form and status values in remembered MutableState holders and passes the holders
 * themselves to suspend helpers launched on its coroutine scope, so those helpers write results
 * straight back into what is drawn. loadAccount fills the passkey list, backup-code status and
 * TOTP flag. The small private composables give every section the same card layout, masked fields,
 * result line and footer. Disabling two-factor and deleting the account go through dialogs drawn
 * after the Scaffold, each opened by its own boolean flag.
 */
package app.rentevia.android.auth

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.RenteviaApp
import app.rentevia.android.core.Api
import app.rentevia.android.core.AppLanguage
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.ThemeMode
import app.rentevia.android.core.ThemePrefs
import app.rentevia.android.core.WebauthnCred
import app.rentevia.android.designkit.GroupCard
import app.rentevia.android.designkit.GroupDivider
import app.rentevia.android.designkit.SectionLabel
import kotlinx.coroutines.launch

/**
 * Account settings: appearance, language, password and email, two-factor sign-in, passkeys,
 * backup codes, account deletion and sign-out. [onClose] leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(auth: AuthViewModel, api: Api, onClose: () -> Unit) {
    val context = LocalContext.current
    // The application context must be a RenteviaApp or this cast throws. It is remembered, so the
    // container is looked up only once per composition.
    val container = remember { (context.applicationContext as RenteviaApp).container }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // One flag shared by the forms: while it is true, every button whose enabled reads !busy.value
    // is disabled, so actions started from different sections are gated together.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val creds = remember { mutableStateOf<List<WebauthnCred>>(emptyList()) }
    val backup = remember { mutableStateOf<BackupStatus?>(null) }
    // Seeded from the view model so the card has a state before the first load; the launched
    // reload refreshes it.
    val totpOn = remember { mutableStateOf(auth.totpEnrolled()) }
    // TOTP enrolment in progress: (QR URL, base32 secret) and the code typed for it.
    val enroll = remember { mutableStateOf<Pair<String, String>?>(null) }
    val enrollCode = remember { mutableStateOf("") }
    val enrollErr = remember { mutableStateOf<String?>(null) }
    // Fresh backup codes, shown once.
    val newCodes = remember { mutableStateOf<List<String>?>(null) }
    val curPw = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    // Null draws no message line; otherwise the text and whether it reports success, as drawn by
    // Message.
    val pwMsg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Separate from curPw, so typing in one form does not fill the other.
    val emailCurPw = remember { mutableStateOf("") }
    val newEmail = remember { mutableStateOf("") }
    val emMsg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var confirmDisable by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the screen enters composition, with the same holders
    // that the action helpers refresh later.
    LaunchedEffect(Unit) { reloadAccount(auth, api, creds, backup, totpOn) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = AccountScreenSlots.title,
                navigationIcon = { IconButton(onClick = onClose, content = AccountScreenSlots.closeIcon) },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            // Shown above every section and only while non-null; the TOTP, backup-code, disable
            // and delete helpers receive this holder.
            error.value?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }

            SectionLabel(stringResource(R.string.appearance_title))
            GroupCard {
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(12.dp)) {
                    // Passing index and entry count lets itemShape give only the first and last
                    // buttons rounded outer corners.
                    ThemeMode.entries.forEachIndexed { index, mode ->
                        SegmentedButton(
                            selected = container.themeMode == mode,
                            // Saved for the next start and applied to the running Activity at once.
                            onClick = { ThemePrefs.set(context, mode); container.themeMode = mode },
                            shape = SegmentedButtonDefaults.itemShape(index, ThemeMode.entries.size),
                        ) {
                            // The when has no else branch, so it covers every ThemeMode entry; a
                            // new mode will not compile until it gets a label here.
                            Text(
                                stringResource(
                                    when (mode) {
                                        ThemeMode.AUTO -> R.string.theme_auto
                                        ThemeMode.LIGHT -> R.string.theme_light
                                        ThemeMode.DARK -> R.string.theme_dark
                                    },
                                ),
                            )
                        }
                    }
                }
            }

            SectionLabel(stringResource(R.string.language_title))
            // languagePicker is a ColumnScope lambda, so it can be handed to GroupCard as its
            // content directly.
            GroupCard(AccountScreenSlots.languagePicker)

            // Password and email belong to password accounts only.
            if (auth.isPasswordProvider()) {
                SectionLabel(stringResource(R.string.change_pw_title))
                GroupCard {
                    Form {
                        Secret(curPw, AccountScreenSlots.currentPasswordLabel)
                        Secret(newPw, AccountScreenSlots.newPasswordLabel)
                        Message(pwMsg.value)
                        Button(
                            onClick = { scope.launch { changePasswordAction(auth, context, busy, pwMsg, curPw, newPw) } },
                            enabled = !busy.value,
                            content = AccountScreenSlots.savePasswordLabel,
                        )
                    }
                }
                SectionLabel(stringResource(R.string.change_email_title))
                GroupCard {
                    Form {
                        Secret(emailCurPw, AccountScreenSlots.emailCurrentPasswordLabel)
                        OutlinedTextField(
                            newEmail.value, { newEmail.value = it },
                            label = AccountScreenSlots.newEmailLabel, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        )
                        Message(emMsg.value)
                        // Same shape as the password form, reporting through emMsg.
                        Button(
                            onClick = { scope.launch { changeEmailAction(auth, context, busy, emMsg, emailCurPw, newEmail) } },
                            enabled = !busy.value,
                            content = AccountScreenSlots.saveEmailLabel,
                        )
                    }
                }
            }

            SectionLabel(stringResource(R.string.twofa_title))
            GroupCard {
                Form {
                    // Copied into a local val so the else branch can destructure it as non-null; a
                    // MutableState's value can't be smart-cast.
                    val pending = enroll.value
                    // Three states, checked in order: enrolled, not started, and enrolment in
                    // progress; when totpOn is true any pending enrolment is not shown.
                    if (totpOn.value) {
                        Text(stringResource(R.string.twofa_status_on), color = MaterialTheme.colorScheme.primary)
                        OutlinedButton(onClick = { confirmDisable = true }, enabled = !busy.value, content = AccountScreenSlots.disableTotpLabel)
                    } else if (pending == null) {
                        Button(
                            onClick = { scope.launch { startTotpEnrollAction(auth, busy, enroll, error) } },
                            enabled = !busy.value,
                        ) { Text(stringResource(R.string.twofa_enable)) }
                    } else {
                        // First is the QR URL, second the base32 secret.
                        val (qrUrl, secret) = pending
                        Text(stringResource(R.string.twofa_enroll_title), style = MaterialTheme.typography.titleSmall)
                        Text(stringResource(R.string.twofa_enroll_step1))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The QR URL is handed to the view model to open an authenticator; the
                            // secret is also shown as text below for manual entry.
                            Button(onClick = { auth.openTotpInApp(context, qrUrl) }, content = AccountScreenSlots.openAuthenticatorLabel)
                            OutlinedButton(
                                onClick = { clipboard.setText(AnnotatedString(secret)) },
                                content = AccountScreenSlots.copySecretLabel,
                            )
                        }
                        Text(stringResource(R.string.twofa_manual_key), style = MaterialTheme.typography.labelMedium)
                        Text(secret, fontFamily = FontFamily.Monospace)
                        // Every edit also clears enrollErr, so the red state and message go away
                        // as soon as the code changes.
                        OutlinedTextField(
                            enrollCode.value, { enrollCode.value = it; enrollErr.value = null },
                            label = { Text(stringResource(R.string.twofa_enroll_step2)) },
                            singleLine = true, isError = enrollErr.value != null, modifier = Modifier.fillMaxWidth(),
                        )
                        // verifyEnrollCode only flags a failure; the message is the view model's.
                        if (enrollErr.value != null) {
                            Text(stringResource(R.string.err_mfa_wrong), color = MaterialTheme.colorScheme.error)
                        }
                        Button(
                            onClick = {
                                scope.launch {
                                    // The view model's finish call is passed as a function
                                    // reference with the typed code. On success this lambda clears
                                    // the enrolment and the typed code, then launches a reload so
                                    // totpOn and the other sections are refreshed.
                                    verifyEnrollCode(auth::finishTotpEnroll, enrollCode.value, {
                                        enroll.value = null
                                        enrollCode.value = ""
                                        scope.launch { reloadAccount(auth, api, creds, backup, totpOn) }
                                    }, enrollErr, enrollCode)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text(stringResource(R.string.action_ok)) }
                    }
                }
            }
            Footer(R.string.twofa_footer)

            SectionLabel(stringResource(R.string.passkeys_title))
            GroupCard {
                // One row per credential, each followed by a divider, the last included; an empty
                // list draws only the add button.
                creds.value.forEach { cred ->
                    Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A credential without a name shows the default passkey label.
                        Text(cred.name ?: stringResource(R.string.passkey_default_name), Modifier.weight(1f))
                        TextButton(
                            onClick = { scope.launch { deleteCredentialAction(api, cred, auth, creds, backup, totpOn) } },
                            content = AccountScreenSlots.deletePasskeyLabel,
                        )
                    }
                    GroupDivider()
                }
                Form {
                    Button(
                        onClick = {
                            scope.launch {
                                // LocalContext must be an Activity here or the cast throws; the
                                // same context is also passed as a plain Context.
                                registerPasskeyAction(auth, context as Activity, busy, api, creds, backup, totpOn, context)
                            }
                        },
                        enabled = !busy.value,
                    ) { Text(stringResource(R.string.passkey_add)) }
                }
            }

            SectionLabel(stringResource(R.string.backup_codes_title))
            GroupCard {
                Form {
                    val status = backup.value
                    // Only a status with generated true shows the remaining count, for example
                    // generated true and remaining 7 passes 7 to the format string; a null status,
                    // not loaded or failed to load, shows the "none" text.
                    Text(
                        if (status?.generated == true) stringResource(R.string.backup_codes_remaining, status.remaining)
                        else stringResource(R.string.backup_codes_none),
                    )
                    // The new codes list stays on screen as long as newCodes is non-null; nothing
                    // in this composable clears it.
                    newCodes.value?.let { codes ->
                        Text(stringResource(R.string.backup_codes_save_note), color = MaterialTheme.colorScheme.primary)
                        codes.forEach { Text(it, fontFamily = FontFamily.Monospace) }
                    }
                    Button(
                        onClick = { scope.launch { generateBackupCodes(busy, api, newCodes, auth, creds, backup, totpOn, error) } },
                        enabled = !busy.value,
                    ) {
                        // The label uses the same check, so it reads "regenerate" only once codes
                        // have been generated.
                        Text(stringResource(if (status?.generated == true) R.string.backup_regenerate else R.string.backup_generate))
                    }
                }
            }
            Footer(R.string.backup_codes_footer)

            SectionLabel(stringResource(R.string.account_section))
            GroupCard {
                Form {
                    // Signs out at once, without a confirmation dialog, unlike account deletion
                    // below.
                    OutlinedButton(onClick = { auth.signOut() }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.action_sign_out))
                    }
                    TextButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        content = AccountScreenSlots.deleteAccountLabel,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Drawn outside the Scaffold, so the dialog overlays the whole screen; the flag is cleared
    // before the work is launched, so the dialog closes while the call runs.
    if (confirmDisable) {
        AlertDialog(
            onDismissRequest = { confirmDisable = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDisable = false
                        scope.launch { disableTotpAndReload(busy, auth, api, creds, backup, totpOn, error) }
                    },
                    content = AccountScreenSlots.disableTotpLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDisable = false }, content = AccountScreenSlots.cancelDisableTotpLabel) },
            text = AccountScreenSlots.disableTotpConfirmText,
        )
    }
    // onClose is handed to the helper along with error, so leaving the screen is left to it rather
    // than done here.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        scope.launch { deleteAccountAndClose(auth, onClose, error) }
                    },
                    content = AccountScreenSlots.deleteAccountLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = AccountScreenSlots.cancelDeleteAccountLabel) },
            title = AccountScreenSlots.deleteAccountConfirmTitle,
            text = AccountScreenSlots.deleteAccountConfirmText,
        )
    }
}

/** Reads what the account screen shows from the server: passkeys, backup-code status, and TOTP state. */
internal suspend fun loadAccount(
    vm: AuthViewModel,
    api: Api,
    creds: MutableState<List<WebauthnCred>>,
    backup: MutableState<BackupStatus?>,
    totpOn: MutableState<Boolean>,
) {
    // A failed read keeps what is shown.
    runCatching { api.get<List<WebauthnCred>>("/v1/security/webauthn/credentials") }.onSuccess { creds.value = it }
    // Each read is wrapped on its own, so a failed credential read doesn't stop the backup status
    // read, and a failed read leaves the previous value shown.
    runCatching { api.get<BackupStatus>("/v1/security/backup_codes/status") }.onSuccess { backup.value = it }
    // Taken from the view model rather than a request, so this line runs even when both reads
    // fail.
    totpOn.value = vm.totpEnrolled()
}

/** Native names, so each language reads the same in every AppLanguage; AUTO follows the system. */
@Composable
internal fun languageLabel(language: AppLanguage): String = when (language) {
    // Only AUTO is a string resource, since it names the system setting; the when has no else, so
    // it covers every AppLanguage entry.
    AppLanguage.AUTO -> stringResource(R.string.language_auto)
    AppLanguage.RU -> "Русский"
    AppLanguage.EN -> "English"
}

@Composable
private fun Form(content: @Composable () -> Unit) {
    // Full width with 16dp padding and 8dp between children, shared by every form card.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

@Composable
private fun Secret(state: MutableState<String>, label: @Composable () -> Unit) {
    // Single-line and masked; each edit is written back into the caller's state holder.
    OutlinedTextField(
        state.value, { state.value = it },
        label = label, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The result line of a form: text and whether it is a success. */
@Composable
private fun Message(message: Pair<String, Boolean>?) {
    // A null message returns before drawing anything; true picks the primary color, false the
    // error color.
    val (text, ok) = message ?: return
    Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
}

@Composable
private fun Footer(res: Int) {
    // res is a string resource id; the text is small and muted, with a slight start inset, placed
    // under the card it explains.
    Text(
        stringResource(res),
        Modifier.padding(start = 4.dp, top = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/*
 * Holds the fixed Compose slot content for the account screen: titles, field labels, button
 * labels, icons and a language picker, each stored as a ready-made lambda. Callers pass these
 * values into the matching slots of Material components instead of writing inline lambdas. All
 * text except the two icon descriptions comes from string resources, so it follows the app's
 * locale. None of the entries depend on each other.
 */
package app.rentevia.android.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.AppLanguage
import app.rentevia.android.core.LanguagePrefs

/**
 * Each member is a val holding one lambda instance, so each slot is built once per process rather
 * than once per recomposition.
 */
internal object AccountScreenSlots {

  internal val title: @Composable () -> Unit = {
    Text(stringResource(R.string.account_title))
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.account_done))
  }

  internal val currentPasswordLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pw_current))
  }

  internal val newPasswordLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pw_new))
  }

  /**
   * The RowScope receiver matches the content parameter of Material buttons, so this lambda can be
   * passed straight in as button content.
   */
  internal val savePasswordLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.change_pw_save))
  }

  /**
   * This shows the same resource as currentPasswordLabel but is kept separate, so the email form's
   * label can change without touching the password form.
   */
  internal val emailCurrentPasswordLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.pw_current))
  }

  internal val newEmailLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.email_new))
  }

  internal val saveEmailLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.change_email_save))
  }

  // Language picker: one segmented button per AppLanguage, saving the choice only when it changes.
  internal val languagePicker: @Composable ColumnScope.() -> Unit = {
    val language = remember { LanguagePrefs.get() }
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(12.dp)) {
      // Passing the index and the entry count to itemShape gives index 0 the rounded start edge
      // and the last index the rounded end edge, while buttons in between stay square.
      AppLanguage.entries.forEachIndexed { index, option ->
        SegmentedButton(
          selected = language == option,
          onClick = {
            if (language != option) {
              // The check compares against the remembered value, so tapping the already
              // highlighted language does not write the preference again.
              LanguagePrefs.set(option)
            }
          },
          shape = SegmentedButtonDefaults.itemShape(index, AppLanguage.entries.size),
        ) {
          Text(languageLabel(option))
        }
      }
    }
  }

  /**
   * The error color marks passkey deletion as destructive.
   */
  internal val deletePasskeyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.photo_delete), color = MaterialTheme.colorScheme.error)
  }

  /**
   * Unlike the text slots, the description here is a fixed literal, so it stays the same whatever
   * locale is active.
   */
  internal val xIcon: @Composable () -> Unit = {
    Icon(
      painterResource(R.drawable.ic_x),
      contentDescription = "X",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * This is drawn at 22.dp, while the icon above is 20.dp, and both use the same muted tint.
   */
  internal val blueskyIcon: @Composable () -> Unit = {
    Icon(
      painterResource(R.drawable.ic_bluesky),
      contentDescription = "Bluesky",
      modifier = Modifier.size(22.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val disableTotpLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.twofa_disable))
  }

  /**
   * This and cancelDeleteAccountLabel show the same cancel string but stay separate, so each
   * confirmation step can use its own slot.
   */
  internal val cancelDisableTotpLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  internal val disableTotpConfirmText: @Composable () -> Unit = {
    Text(stringResource(R.string.twofa_disable_confirm))
  }

  internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete_account))
  }

  internal val cancelDeleteAccountLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
  }

  internal val deleteAccountConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_account_confirm))
  }

  internal val deleteAccountConfirmText: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_account_footer))
  }

  internal val openAuthenticatorLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.twofa_open_app))
  }

  internal val copySecretLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_copy))
  }
}

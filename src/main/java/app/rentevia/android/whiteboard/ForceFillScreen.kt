/*
 * Shows a form that edits a person's given name and sex and sends them to the server with a PATCH
 * request through Api. Local Compose state holds the draft fields, a busy flag and an error
 * message. The save lambda reads the fields, switches busy on, and on success passes the Person
 * returned by the server to onSaved. On failure it sets the error text, which is shown above the
 * Save button, and clears busy so the user can try again.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.Person
import app.rentevia.android.core.PersonUpdate
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.launch

// Collects the mandatory given name and sex (male/female); saving stays
// disabled until both are filled.
@Composable
fun ForceFillScreen(
    person: Person,
    api: Api,
    onSaved: (Person) -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // The remembered state is seeded once from person, so a later person with different values
    // does not reset these fields.
    var givenName by remember { mutableStateOf(person.givenName ?: "") }
    // A missing sex becomes "unknown", which is not one of the two allowed values, so Save starts
    // disabled until a value is picked.
    var sex by remember { mutableStateOf(person.sex ?: "unknown") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The context is captured here because stringResource can only be called during composition,
    // not inside the coroutine.
    val context = LocalContext.current

    // An ApiException is shown as a fixed string resource with its status,
    // never as response-body text.
    val save: () -> Unit = {
        scope.launch {
            // Clearing the old error before the request means a retry never shows a stale message,
            // and busy disables Save and Skip while the request runs.
            busy = true; error = null
            try {
                val response = api.exec(
                    HttpMethod.Patch,
                    "/v1/persons/${person.id}",
                    PersonUpdate(givenName = givenName, sex = sex),
                )
                // body() deserializes the response into Person, and if that throws, the error is
                // handled by one of the catch branches below.
                val updated: Person = response.body()
                // On success busy stays true, so both buttons remain disabled while the caller
                // takes over.
                onSaved(updated)
            } catch (e: ApiException) {
                error = context.getString(R.string.err_api, e.status); busy = false
            } catch (e: Exception) {
                // If the exception has no message, error becomes null and no error text is shown.
                error = e.message; busy = false
            }
        }
    }
    // For example, a given name of "  " with sex "male" is blank, so canSave is false, and "A"
    // with "unknown" is also false.
    val canSave = !busy && givenName.isNotBlank() && sex in setOf("male", "female")

    // Scrolling keeps the fields reachable on short screens or with the keyboard open, and
    // safeDrawingPadding is applied before scrolling so the content stays clear of the system
    // bars.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.onboarding_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.onboarding_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = givenName, onValueChange = { givenName = it },
            label = { Text(stringResource(R.string.field_given_name)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Text(stringResource(R.string.field_sex), style = MaterialTheme.typography.labelLarge)
        SexSegmented(sex, { sex = it })
        if (error != null) {
            Text(error!!, color = MaterialTheme.colorScheme.error)
        }
        Button(save, enabled = canSave, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.action_save))
        }
        // Skip is shown only when the caller passes onSkip, and it is disabled while a save is
        // running.
        if (onSkip != null) {
            TextButton(onClick = onSkip, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.action_skip))
            }
        }
    }
}

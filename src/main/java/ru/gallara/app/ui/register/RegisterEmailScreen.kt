/*
 * Renders the registration step where the user confirms or changes the e-mail address before
 * submitting it. The caller supplies the name, the starting address, the loading flag and any
 * error message. The screen keeps only two pieces of local state: the edited address and whether
 * editing has been unlocked. The address field becomes editable only after the change-e-mail
 * button is pressed. Submitting passes the trimmed address back through onSubmit.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn
import ru.gallara.app.ui.components.rememberBringIntoViewRequester
import ru.gallara.app.ui.components.scrollIntoViewOnFocus

@Composable
fun RegisterEmailScreen(
    fullName: String,
    initialEmail: String,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // Keyed on initialEmail, so a new initialEmail from the caller resets the field and drops
    // local edits; otherwise the value survives recreation.
    val email = rememberSaveable(initialEmail) { mutableStateOf(initialEmail) }
    // Only the change-e-mail button sets this, and nothing on this screen sets it back to false,
    // so editing stays unlocked once chosen.
    val editing = rememberSaveable { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // The requester and the coroutine scope are passed together to scrollIntoViewOnFocus on the
    // address field.
    val bringIntoViewRequester = rememberBringIntoViewRequester()

    ScrollableFormColumn {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            InkKeyHeader(showSubtitle = false)
            Spacer(Modifier.height(16.dp))

            Text(stringResource(R.string.register_email_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))

            Text(
                fullName,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge
            )

            Spacer(Modifier.height(16.dp))

            // Applied to the address field.
            val editableEmailModifier = Modifier
                .fillMaxWidth()
                .scrollIntoViewOnFocus(bringIntoViewRequester, coroutineScope)

            // The field stays read-only until the user chooses to change the e-mail
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = editableEmailModifier,
                enabled = editing.value && !isLoading,
                label = { Text(stringResource(R.string.email_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email
                )
            )

            Spacer(Modifier.height(8.dp))

            Text(
                stringResource(R.string.register_email_question),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // The spacer sits inside the check, so no gap is left when there is no error.
            if (errorMessage != null) {
                Spacer(Modifier.height(12.dp))
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(24.dp))
            AppButton(
                stringResource(R.string.register_yes_button),
                { onSubmit(email.value.trim()) },
                enabled = email.value.isNotBlank(),
                loading = isLoading
            )

            Spacer(Modifier.height(12.dp))
            // This only unlocks the field. The field's enabled state also requires !isLoading, so
            // it stays locked while loading even after this button is pressed.
            AppButton(
                stringResource(R.string.register_change_email_button),
                { editing.value = true },
                enabled = !isLoading,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(12.dp))
            // onBack is passed straight through and is disabled while loading, like the change
            // button.
            AppButton(
                stringResource(R.string.back_to_login),
                onBack,
                enabled = !isLoading,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(20.dp))
            // Full width with centred alignment keeps the error-coloured warning centred under the
            // buttons.
            Text(
                text = stringResource(R.string.register_email_warning_footer),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

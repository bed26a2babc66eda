/*
 * Collects a last name, first name and patronymic for registration, checks them locally, and
 * passes trimmed values up through onConfirm. Field texts and a local validation message are kept
 * with rememberSaveable, while loading state, server errors and back navigation come from the
 * caller. Each field is paired with its own bring-into-view requester and a shared coroutine
 * scope, so a focused field scrolls into the visible area.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn
import ru.gallara.app.ui.components.rememberBringIntoViewRequester
import ru.gallara.app.ui.components.scrollIntoViewOnFocus

@Composable
fun RegisterFioScreen(
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onConfirm: (lastName: String, firstName: String, patronymic: String) -> Unit
) {
    // Held with rememberSaveable, so typed text survives activity recreation such as rotation.
    var lastName by rememberSaveable { mutableStateOf("") }
    var firstName by rememberSaveable { mutableStateOf("") }
    var patronymic by rememberSaveable { mutableStateOf("") }
    // Only the confirm button's check sets this, and any edit to a field clears it.
    var localError by rememberSaveable { mutableStateOf<String?>(null) }

    // The caller's error takes precedence. If error is non-null, it is shown even when localError
    // is set. Editing a field clears only localError, so a caller error stays until the caller
    // clears it.
    val displayError = error ?: localError
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the onClick lambda below.
    val fioErrorText = stringResource(R.string.register_fio_error)

    // Поле, получившее фокус, прокручивается в видимую область
    val scope = rememberCoroutineScope()
    // Each field needs its own requester. All three share one scope in scrollIntoViewOnFocus.
    val lastNameBring = rememberBringIntoViewRequester()
    val firstNameBring = rememberBringIntoViewRequester()
    val patronymicBring = rememberBringIntoViewRequester()

    ScrollableFormColumn {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Без строки подсказки
            InkKeyHeader(showHelp = false)

            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.register_fio_title),
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.register_fio_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = lastName,
                onValueChange = { lastName = it; localError = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(lastNameBring, scope),
                label = { Text(stringResource(R.string.last_name_hint)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = firstName,
                onValueChange = { firstName = it; localError = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(firstNameBring, scope),
                label = { Text(stringResource(R.string.first_name_hint)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )

            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = patronymic,
                onValueChange = { patronymic = it; localError = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(patronymicBring, scope),
                label = { Text(stringResource(R.string.patronymic_hint)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done
                ),
                singleLine = true
            )

            // The spacer is inside the condition, so the form grows by the spacer and text only
            // while an error is shown.
            if (displayError != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = displayError,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(Modifier.height(24.dp))

            // Last and first names are trimmed and must be non-empty, while the patronymic is
            // optional. For example, "  Ivanov ", "" sets the local error. "Ivanov", "Ivan", "  "
            // calls onConfirm("Ivanov", "Ivan", "").
            AppButton(
                text = stringResource(R.string.register_confirm_button),
                onClick = {
                    val ln = lastName.trim()
                    val fn = firstName.trim()
                    if (ln.isEmpty() || fn.isEmpty()) {
                        // This message is shown only while the caller's error is null, because
                        // displayError prefers the caller's error.
                        localError = fioErrorText
                    } else onConfirm(ln, fn, patronymic.trim())
                },
                loading = isLoading
            )

            Spacer(Modifier.height(12.dp))
            // Goes back without validating or clearing the entered fields.
            AppButton(
                text = stringResource(R.string.back_to_login),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onBack
            )
        }
    }
}

/*
 * Shows a registration step where a user, whose full name is already known and displayed, types a
 * personnel number and submits it through onSubmit. The typed number is the only state the screen
 * owns. Loading and error state are passed in by the caller, so retries and error display are
 * driven from outside. Switching to phone entry and going back are handed to the caller's
 * onEnterPhone and onBack callbacks, with no checks on the typed value.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn
import ru.gallara.app.ui.components.rememberBringIntoViewRequester
import ru.gallara.app.ui.components.scrollIntoViewOnFocus
import ru.gallara.app.R

@Composable
fun RegisterPersonnelScreen(
    fullName: String,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    onEnterPhone: () -> Unit
) {
    // rememberSaveable keeps the typed number across configuration changes such as rotation. It
    // starts empty, so the confirm button starts disabled.
    var personnelNumber by rememberSaveable { mutableStateOf("") }
    // The scope and requester are remembered once per composition and passed together to
    // scrollIntoViewOnFocus on the text field below.
    val coroutineScope = rememberCoroutineScope()
    val bringIntoViewRequester = rememberBringIntoViewRequester()

    ScrollableFormColumn {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            InkKeyHeader(showSubtitle = false)

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(id = R.string.register_personnel_title),
                style = MaterialTheme.typography.titleLarge
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = fullName,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary
            )

            Spacer(modifier = Modifier.height(16.dp))

            // For example, pasting "12-34 5" stores "12345", because every non-digit character is
            // dropped before the state is updated.
            OutlinedTextField(
                value = personnelNumber,
                // Only digits are kept in the personnel number
                onValueChange = { value ->
                    personnelNumber = value.filter { char -> char.isDigit() }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(bringIntoViewRequester, coroutineScope),
                label = { Text(stringResource(id = R.string.register_personnel_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            // The error line and its spacer appear only when the caller passes a non-null message.
            // A null message leaves no extra gap above the confirm button.
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = errorMessage,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The button becomes enabled once at least one digit has been entered. The submitted
            // value is the stored digits after trim. isLoading is forwarded to the button's
            // loading parameter.
            AppButton(
                text = stringResource(id = R.string.register_confirm_button),
                onClick = { onSubmit(personnelNumber.trim()) },
                enabled = personnelNumber.isNotBlank(),
                loading = isLoading
            )

            // These two spacers stack to a 20dp gap before the phone-entry controls.
            Spacer(modifier = Modifier.height(12.dp))

            Spacer(modifier = Modifier.height(8.dp))

            TextButton(onClick = onEnterPhone, modifier = Modifier.fillMaxWidth()) {
            }

            // Uses the surfaceVariant colours to set it apart from the confirm button, and calls
            // onEnterPhone without reading the typed personnel number.
            AppButton(
                text = stringResource(id = R.string.register_enter_phone),
                onClick = onEnterPhone,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Calls onBack directly, and nothing typed here is submitted on that path.
            AppButton(
                text = stringResource(id = R.string.back_to_login),
                onClick = onBack,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(20.dp))

            // The centred help footer stretches to full width so that TextAlign.Center takes
            // effect inside the centred column.
            Text(
                text = stringResource(id = R.string.register_personnel_help_footer),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

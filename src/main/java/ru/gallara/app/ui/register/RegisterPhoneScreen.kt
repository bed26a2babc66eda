/*
 * Shows a registration step that asks for a phone number, with the user's full name under the
 * title. The typed number lives only in this composable's saveable state, while loading and error
 * state come from the caller. Every edit passes through a character filter before it reaches
 * state, and the confirm button hands the stored text to onSubmit. Going back is left to onBack.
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
import ru.gallara.app.R
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn
import ru.gallara.app.ui.components.rememberBringIntoViewRequester
import ru.gallara.app.ui.components.scrollIntoViewOnFocus

/**
 * The caller must recompose this screen with new isLoading and errorMessage values to show what
 * happened after onSubmit.
 */
@Composable
fun RegisterPhoneScreen(
    fullName: String,
    isLoading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onSubmit: (phone: String) -> Unit,
) {
    // rememberSaveable keeps the typed number across configuration changes such as rotation, and
    // the number starts out empty.
    var phone by rememberSaveable { mutableStateOf("") }
    // The scope and the requester are created once per composition and are passed together to
    // scrollIntoViewOnFocus on the phone field below.
    val formScrollScope = rememberCoroutineScope()
    val fieldBring = rememberBringIntoViewRequester()

    ScrollableFormColumn {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkKeyHeader(showSubtitle = false)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.register_phone_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                fullName,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(16.dp))

            // The filter runs on each edit, so pasted text like "+7 (900) 123" is stored as
            // "+7900123", and spaces, brackets and dashes never reach state.
            OutlinedTextField(
                value = phone,
                onValueChange = { new ->
                    // Keep only digits and the plus sign
                    phone = new.filter { it.isDigit() || it == '+' }
                },
                label = { Text(stringResource(R.string.phone_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(fieldBring, formScrollScope),
            )

            // The error text and its spacer are added only when errorMessage is non-null, so the
            // buttons below move down while an error is shown.
            if (errorMessage != null) {
                Spacer(Modifier.height(12.dp))
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }

            Spacer(Modifier.height(24.dp))

            // Enabled only when the filtered text is non-empty. Filtering strips whitespace, so
            // any text left is made of digits and '+'.
            AppButton(
                text = stringResource(R.string.register_confirm_button),
                onClick = { onSubmit(phone.trim()) },
                enabled = phone.isNotBlank(),
                loading = isLoading,
            )

            Spacer(Modifier.height(12.dp))

            AppButton(
                text = stringResource(R.string.back_to_login),
                onClick = onBack,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(20.dp))
            // fillMaxWidth lets TextAlign.Center apply to each wrapped line across the full column
            // width.
            Text(
                text = stringResource(R.string.register_phone_help_footer),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

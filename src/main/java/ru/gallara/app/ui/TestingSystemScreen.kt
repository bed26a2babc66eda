/*
 * Shows the testing-system credentials and a form to change that password, as a screen whose
 * loading, error and success states all come from the caller. The login is shown plainly and the
 * password is masked until toggled, and the open button only forwards onOpenInBrowser. A new
 * password is checked here only for length and then handed to onChangePassword, which the caller
 * answers by updating isLoading, errorMessage or successMessage. Local UI state is kept in
 * rememberSaveable, so it survives recreation.
 */
package ru.gallara.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn

/** Shortest new password that is sent; testing_system_password_too_short states it. */
private const val MIN_PASSWORD_LENGTH = 6

/**
 * Данные для входа в систему тестирования: логин, пароль (скрыт до нажатия), переход в систему
 * и смена пароля. Загрузка, ошибка и успех приходят от вызывающего.
 */
@Composable
fun TestingSystemScreen(
    login: String,
    password: String,
    isLoading: Boolean,
    errorMessage: String?,
    successMessage: String?,
    onOpenInBrowser: () -> Unit,
    onChangePassword: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The toggle, the typed new password and the local error are saveable; nothing here resets
    // them when the caller reports success.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var localError by rememberSaveable { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the onClick lambda; the minimum length is passed as the format argument.
    val tooShortText = stringResource(R.string.testing_system_password_too_short, MIN_PASSWORD_LENGTH)
    // A caller error takes precedence, so the local length error is visible only while
    // errorMessage is null.
    val displayError = errorMessage ?: localError

    ScrollableFormColumn {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            InkKeyHeader(showSubtitle = false, showHelp = false)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.testing_system_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.testing_system_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.testing_system_login_label), style = MaterialTheme.typography.labelMedium)
            Text(login, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.testing_system_password_label), style = MaterialTheme.typography.labelMedium)
            // The masked form repeats one bullet per character, so the length shows but not the
            // content: a 7-character password appears as seven bullets, and an empty one as
            // nothing.
            Text(if (passwordVisible) password else "•".repeat(password.length), style = MaterialTheme.typography.bodyLarge)
            TextButton(onClick = { passwordVisible = !passwordVisible }) {
                Text(stringResource(R.string.testing_system_toggle_password))
            }
            Spacer(Modifier.height(8.dp))
            AppButton(stringResource(R.string.test_system_button), onOpenInBrowser)

            Spacer(Modifier.height(24.dp))
            // Every edit clears the local error, so the too-short notice goes away at the next
            // keystroke; the field is locked while the caller is loading.
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it; localError = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text(stringResource(R.string.testing_system_edit_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            if (displayError != null) {
                Spacer(Modifier.height(8.dp))
                Text(displayError, color = MaterialTheme.colorScheme.error)
            }
            if (successMessage != null) {
                Spacer(Modifier.height(8.dp))
                Text(successMessage, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(12.dp))
            // The button is enabled once anything is typed, and the length check runs on click:
            // 'abc' (3 < 6) only sets localError and sends nothing, while 'abcdef' (6) reaches
            // onChangePassword.
            AppButton(
                text = stringResource(R.string.testing_system_save_password),
                onClick = {
                    if (newPassword.length < MIN_PASSWORD_LENGTH) {
                        localError = tooShortText
                    } else {
                        onChangePassword(newPassword)
                    }
                },
                enabled = newPassword.isNotEmpty(),
                loading = isLoading,
            )
            Spacer(Modifier.height(12.dp))
            // Back is disabled while loading, whereas the save button's enabled state depends only
            // on the field.
            AppButton(
                text = stringResource(R.string.account_back),
                onClick = onBack,
                enabled = !isLoading,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Closes registration by showing the login and password the server issued, in plain text, with one
 * button that continues into the app. It keeps no state: everything comes from the caller through
 * login, password and onContinue. In the registration test, this is where the issued login and
 * password are read back before entering the system.
 */
package ru.gallara.app.ui.register

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.ui.InkKeyHeader
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.ScrollableFormColumn

/** Последний шаг регистрации: выданные логин и пароль и вход в систему. */
@Composable
fun RegisterSuccessScreen(
    login: String,
    password: String,
    onContinue: () -> Unit,
) {
    ScrollableFormColumn {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Keeps the subtitle but drops the hint, unlike the testing-system screen, which hides
            // both.
            InkKeyHeader(showHelp = false)
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.register_success_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.register_success_hint),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.register_login_label), style = MaterialTheme.typography.labelMedium)
            Text(login, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.register_password_label), style = MaterialTheme.typography.labelMedium)
            // Unlike the testing-system screen, the password is not masked here, so the user can
            // note it before leaving.
            Text(password, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(24.dp))
            AppButton(stringResource(R.string.register_enter_system), onContinue)
        }
    }
}

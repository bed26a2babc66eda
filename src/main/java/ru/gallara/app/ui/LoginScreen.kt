/*
 * Renders the login form, an app-update button with a live download card, and a release-notes
 * dialog, all driven by state and callbacks that the caller passes in. Only the typed login, the
 * password and a local validation error are held here, in saveable state. Submitting trims both
 * fields, rejects blanks locally, clears any caller-side error and then hands off to onLogin,
 * whose failure result comes back as a local error message. While an update downloads, the form
 * controls are disabled and a progress card shows the percent, an optional label and a byte count
 * formatted by the helpers at the bottom.
 */
package ru.gallara.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.gallara.app.R
import ru.gallara.app.data.Session
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.ui.components.AppButton
import ru.gallara.app.ui.components.AppVersionFooter
import ru.gallara.app.ui.components.rememberBringIntoViewRequester
import ru.gallara.app.ui.components.scrollIntoViewOnFocus

@Composable
fun LoginScreen(
    isLoading: Boolean,
    isUpdatingApp: Boolean,
    updateProgressPercent: Int?,
    updateProgressLabel: String?,
    updateDownloadedBytes: Long?,
    updateTotalBytes: Long?,
    loginError: String?,
    infoMessage: String?,
    showReleaseNotes: Boolean,
    releaseNotesTitle: String,
    releaseNotesText: String,
    releaseNotesConfirmLabel: String,
    hasAppUpdate: Boolean,
    showRegister: Boolean,
    onClearError: () -> Unit,
    onLogin: (login: String, password: String, callback: (Result<Session>) -> Unit) -> Unit,
    onRegister: () -> Unit,
    onUpdateApp: () -> Unit,
    onVersionInfoClick: () -> Unit,
    onDismissReleaseNotes: () -> Unit,
    onConfirmReleaseNotes: () -> Unit,
) {
    // rememberSaveable keeps these three values across configuration changes, so a rotation does
    // not wipe what the user typed or the last validation message.
    var login by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var formError by rememberSaveable { mutableStateOf<String?>(null) }

    val scrollState = rememberScrollState()
    val loginScrollRequester = rememberBringIntoViewRequester()
    val passwordScrollRequester = rememberBringIntoViewRequester()
    val scope = rememberCoroutineScope()
    // An error from the caller wins over the local one. If loginError is set, a formError assigned
    // by the login callback stays hidden until the caller clears its own error.
    val errorText = loginError ?: formError

    // Blank input after trimming stops here with a local message, and onLogin is never called. On
    // valid input, the local error is dropped and onClearError runs before onLogin, so neither old
    // message outlives the new attempt. Only the failure branch of the result is handled here;
    // success is left to the caller.
    fun submit() {
        val l = login.trim()
        val p = password.trim()
        if (l.isEmpty() || p.isEmpty()) {
            formError = "Введите логин и пароль"
            return
        }
        formError = null
        onClearError()
        onLogin(l, p) { result ->
            result.onFailure { e ->
                formError = ApiClient.errorMessage(e)
            }
        }
    }

    // The outer column splits the screen into a scrolling form area and a footer pinned below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives this column all height not used by the footer. imePadding reserves room
        // for the on-screen keyboard, and verticalScroll lets the fields scroll into the space
        // that remains.
        Column(
            modifier = Modifier
                .weight(1f)
                .imePadding()
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkKeyHeader()

            Spacer(modifier = Modifier.height(32.dp))

            // Every edit clears both the local and the caller's error, so a message disappears as
            // soon as the user starts correcting the input.
            OutlinedTextField(
                value = login,
                onValueChange = {
                    login = it
                    formError = null
                    onClearError()
                },
                label = { Text("Логин") },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(loginScrollRequester, scope),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                ),
                enabled = !isLoading && !isUpdatingApp,
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The Done key submits only when no login is in flight. The field itself is also
            // disabled during loading or updating.
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    formError = null
                    onClearError()
                },
                label = { Text("Пароль") },
                modifier = Modifier
                    .fillMaxWidth()
                    .scrollIntoViewOnFocus(passwordScrollRequester, scope),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { if (!isLoading) submit() },
                ),
                enabled = !isLoading && !isUpdatingApp,
            )

            // isNullOrBlank also hides a message made only of whitespace.
            if (!errorText.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = errorText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // enabled depends only on the update state; the loading flag is passed to AppButton
            // separately as its loading state.
            AppButton(
                text = stringResource(R.string.login_button),
                onClick = ::submit,
                enabled = !isUpdatingApp,
                loading = isLoading,
            )

            // The registration button appears only when the caller allows it. Like the other
            // controls, it is disabled while loading or updating.
            if (showRegister) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onRegister,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !isLoading && !isUpdatingApp,
                ) {
                    Text("Регистрация")
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedButton(
                onClick = onUpdateApp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isLoading && !isUpdatingApp,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (isUpdatingApp) {
                            stringResource(R.string.update_app_in_progress)
                        } else {
                            stringResource(R.string.update_app_button)
                        },
                    )
                    // The badge shows only when an update is known to exist and none is currently
                    // running.
                    if (!isUpdatingApp && hasAppUpdate) {
                        Spacer(modifier = Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(Color(0xFFE53935), CircleShape)
                                .clip(CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "!",
                                color = Color.White,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            // The info message uses the primary colour, so it reads differently from the error
            // text above.
            if (!infoMessage.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = infoMessage,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The tall bottom spacer adds scroll room, so the last controls can move above the
            // keyboard and footer.
            Spacer(modifier = Modifier.height(160.dp))
        }

        AppVersionFooter(
            modifier = Modifier.fillMaxWidth(),
            onClick = onVersionInfoClick,
        )
    }

    // The card needs both flags. If isUpdatingApp is true but no percent is known yet, only the
    // button label changes.
    if (isUpdatingApp && updateProgressPercent != null) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.update_app_in_progress),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The bar shows real progress only strictly between 0 and 100. At 0, at 100 or
                    // outside that range it is indeterminate, so a stalled start or a finishing
                    // step still shows motion.
                    val downloadActive =
                        updateProgressPercent > 0 && updateProgressPercent < 100
                    UpdateDownloadProgressBar(
                        progress = updateProgressPercent / 100f,
                        indeterminate = !downloadActive,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Without a label, the percent is shown as is, for example 42 gives "42%".
                    Text(
                        text = updateProgressLabel ?: "${updateProgressPercent}%",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The byte line appears once a downloaded count exists. The total is optional,
                    // see buildBytesText.
                    if (updateDownloadedBytes != null) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = buildBytesText(
                                downloaded = updateDownloadedBytes,
                                total = updateTotalBytes,
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }

    // Tapping outside the dialog and pressing the cancel button both call onDismissReleaseNotes.
    // Only the confirm button calls onConfirmReleaseNotes.
    if (showReleaseNotes) {
        AlertDialog(
            onDismissRequest = onDismissReleaseNotes,
            confirmButton = {
                Button(onClick = onConfirmReleaseNotes) { Text(releaseNotesConfirmLabel) }
            },
            dismissButton = {
                OutlinedButton(onClick = onDismissReleaseNotes) { Text("Отмена") }
            },
            title = { Text(releaseNotesTitle) },
            text = {
                Text(
                    text = releaseNotesText.ifBlank {
                        // Blank notes text falls back to a string resource, so the dialog body is
                        // never empty.
                        stringResource(R.string.update_notes_empty)
                    },
                )
            },
        )
    }
}

/**
 * Draws a thin 4 dp bar in one of two modes. Indeterminate uses Material's animated indicator.
 * Otherwise a track box holds a fill box whose width is the progress fraction, clamped to 0..1, so
 * 0.42 fills 42 percent of the width and out-of-range values cannot overflow the track.
 */
@Composable
private fun UpdateDownloadProgressBar(progress: Float = 0f, indeterminate: Boolean = false) {
    val primaryColor = MaterialTheme.colorScheme.primary
    val trackColor = MaterialTheme.colorScheme.surfaceVariant

    val shape = RoundedCornerShape(2.dp)

    if (indeterminate) {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(shape),
            color = primaryColor,
            trackColor = trackColor,
        )
    } else {
        // clip comes before background so the track and the fill inside it both keep the rounded
        // corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(shape)
                .background(trackColor),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .background(primaryColor),
            )
        }
    }
}

/**
 * Shows "downloaded / total" only when the total is a positive number. A missing, zero or negative
 * total leaves just the downloaded size, for example 1536 and 3145728 give "1.5 KB / 3.00 MB",
 * while 1536 and null give "1.5 KB".
 */
private fun buildBytesText(downloaded: Long, total: Long?): String {
    return if (total != null && total > 0) {
        "${formatBytes(downloaded)} / ${formatBytes(total)}"
    } else {
        formatBytes(downloaded)
    }
}

/**
 * Uses binary units with thresholds checked from largest to smallest. 1572864 bytes gives "1.50
 * MB", 1536 gives "1.5 KB" and 512 gives "512 B". String.format follows the default locale, so the
 * decimal separator can be a comma.
 */
private fun formatBytes(bytes: Long): String =
    when {
        bytes >= 1024.0 * 1024 -> "%.2f MB".format(bytes / (1024.0 * 1024))
        bytes >= 1024.0 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

/*
 * Runs a one-time startup sequence from a composable and reports each result through MutableStates
 * owned by the caller. The sequence runs in order inside one coroutine: it restores the cached
 * session, reads the public config, and then checks for an app update. Each network step catches
 * its own exceptions and writes fallback values. bootstrappedState is set to true last, after
 * every step has finished, whether each call succeeded or failed.
 */
package ru.gallara.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient

@Composable
internal fun Bootstrap(
    tokenStore: TokenStore,
    sessionState: MutableState<Session?>,
    registrationEnabledState: MutableState<Boolean>,
    hasAppUpdateState: MutableState<Boolean>,
    releaseNotesState: MutableState<String>,
    releaseNotesVersionNameState: MutableState<String>,
    bootstrappedState: MutableState<Boolean>,
) {
    // The Unit key starts the effect once when the composable enters composition, and
    // recomposition does not restart it.
    LaunchedEffect(Unit) {
        val cached = withContext(Dispatchers.IO) { restoreSessionFromStore(tokenStore) }
        // The restored session is published before any network call, so it reaches the UI even if
        // both calls below fail.
        sessionState.value = cached
        try {
            val cfg = withContext(Dispatchers.IO) { ApiClient.inkKey.publicConfig() }
            registrationEnabledState.value = cfg.registrationEnabled
        } catch (e: Exception) {
            // If the config cannot be fetched, registration is treated as enabled.
            registrationEnabledState.value = true
        }
        // Проверяем обновления. При любой ошибке сбрасываем флаг обновления
        // и используем версию по умолчанию.
        try {
            val updateInfo = withContext(Dispatchers.IO) { ApiClient.inkKey.appUpdate() }
            // Only a version code strictly above this build's counts as an available update.
            hasAppUpdateState.value = updateInfo.versionCode > BuildConfig.VERSION_CODE
            releaseNotesState.value = updateInfo.releaseNotes
            releaseNotesVersionNameState.value = updateInfo.versionName
        } catch (e: Exception) {
            // On failure no update is shown, and the notes fall back to an empty text with this
            // build's version name.
            hasAppUpdateState.value = false
            releaseNotesState.value = ""
            releaseNotesVersionNameState.value = BuildConfig.VERSION_NAME
        }
        // This is set only after both try blocks have finished, so observers see the final values
        // of every other state.
        bootstrappedState.value = true
    }
}

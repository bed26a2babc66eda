/*
 * Changes the user's password on the server, then saves the updated session and publishes it to UI
 * state. The loading, error and success states are reset first, and loading is cleared in finally,
 * so any exception becomes an error message instead of propagating.
 */
package ru.gallara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.PasswordChangeRequest

internal suspend fun changePasswordAndSave(
    current: Session,
    newPwd: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    accountSuccess: MutableState<String?>,
    tokenStore: TokenStore,
    sessionState: MutableState<Session?>
) {
    isLoading.value = true
    globalError.value = null
    accountSuccess.value = null
    try {
        ApiClient.inkKey.changePassword(
            current.bearer,
            PasswordChangeRequest(current.password, newPwd, newPwd)
        )
        // The copy with the new password is built only after the server accepts the change, so a
        // failure leaves the saved session as it was.
        val newSession = current.copy(password = newPwd)
        // The token store write runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            tokenStore.save(newSession)
        }
        sessionState.value = newSession
        accountSuccess.value = context.getString(R.string.account_password_saved)
    } catch (e: Exception) {
        globalError.value = ApiClient.errorMessage(e)
    } finally {
        isLoading.value = false
    }
}

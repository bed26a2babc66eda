package ru.gallara.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.PasswordChangeRequest

private suspend fun changePasswordAndSave(
    current: Session,
    newPwd: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    accountSuccess: MutableState<String?>,
    tokenStore: TokenStore,
    sessionState: MutableState<Session?>
) {
    isLoading.setLoading(true)
    globalError.setGlobalError(null)
    accountSuccess.setAccountSuccess(null)
    try {
        ApiClient.inkKey.changePassword(
            current.bearer,
            PasswordChangeRequest(current.password, newPwd, newPwd)
        )
        val newSession = current.copy(password = newPwd)
        withContext(Dispatchers.IO) {
            tokenStore.save(newSession)
        }
        sessionState.setSession(newSession)
        accountSuccess.setAccountSuccess(context.getString(R.string.account_password_saved))
    } catch (e: Exception) {
        globalError.setGlobalError(ApiClient.errorMessage(e))
    } finally {
        isLoading.setLoading(false)
    }
}

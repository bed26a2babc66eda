/*
 * Signs in with a login and password and builds a Session from the server's token, login and full
 * name plus the password that was entered. It then hands that session to persistSession, and
 * isLoading is cleared in finally.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.LoginRequest

internal suspend fun loginAndPersist(
    login: String,
    password: String,
    onResult: (Result<Session>) -> Unit,
    isLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    tokenStore: TokenStore,
    sessionState: MutableState<Session?>,
    authScreen: MutableState<AuthScreen>
) {
    isLoading.value = true
    try {
        val response = ApiClient.inkKey.login(LoginRequest(login, password))
        val session = Session(response.accessToken, response.login, response.fullName, password)
        // Success is reported only through the callback given to persistSession. Any exception
        // from the request or from this call goes to onResult as a failure.
        persistSession(
            scope,
            tokenStore,
            sessionState,
            authScreen,
            session
        ) { onResult(Result.success(session)) }
    } catch (e: Exception) {
        onResult(Result.failure(e))
    } finally {
        isLoading.value = false
    }
}

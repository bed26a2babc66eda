/*
 * Signs the user out by clearing the token store, dropping the in-memory session and returning the
 * signed-in navigation to its main screen. It then passes every registration field and the
 * unauthenticated screen state to resetRegisterFlow.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.PersonnelCandidate

internal suspend fun logoutAndResetRegister(
    tokenStore: TokenStore,
    sessionState: MutableState<Session?>,
    authScreen: MutableState<AuthScreen>,
    registerCandidates: MutableState<List<PersonnelCandidate>>,
    registerWorkerId: MutableIntState,
    registerFullName: MutableState<String>,
    registerGeneratedPassword: MutableState<String>,
    registerPendingSession: MutableState<Session?>,
    registerPersonnelNumber: MutableState<String?>,
    registerPhone: MutableState<String?>,
    registerEmail: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>
) {
    tokenStore.clear()
    sessionState.value = null
    // Resetting authScreen makes the next signed-in session start on the main screen rather than
    // on the last screen shown.
    authScreen.value = AuthScreen.Main
    resetRegisterFlow(
        registerCandidates,
        registerWorkerId,
        registerFullName,
        registerGeneratedPassword,
        registerPendingSession,
        registerPersonnelNumber,
        registerPhone,
        registerEmail,
        unauthScreen
    )
}

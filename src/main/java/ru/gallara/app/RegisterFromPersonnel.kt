/*
 * Sends the final registration request from the stored worker id, personnel number or phone, and
 * the entered email. Loading, error and navigation state are written only through the callbacks
 * given to submitRegisterFromPersonnel.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.RegisterFromPersonnelRequest

/**
 * The personnel number and phone are read from what the preview step stored. After either
 * preview, one of them is null.
 */
internal suspend fun registerFromPersonnel(
    email: String,
    tokenStore: TokenStore,
    registerWorkerId: MutableIntState,
    registerPersonnelNumber: MutableState<String?>,
    registerPhone: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    registerGeneratedPassword: MutableState<String>,
    registerPendingSession: MutableState<Session?>,
    unauthScreen: MutableState<UnauthScreen>
) {
    // On success, the generated password and the session are stored in their state holders before
    // the screen switches to RegisterSuccess. The tokenStore is passed through to
    // submitRegisterFromPersonnel as it is.
    submitRegisterFromPersonnel(
        request = RegisterFromPersonnelRequest(
            workerId = registerWorkerId.intValue,
            personnelNumber = registerPersonnelNumber.value,
            phone = registerPhone.value,
            email = email
        ),
        onLoading = { isLoading.value = it },
        onError = { globalError.value = it },
        onSuccess = { session, generatedPassword ->
            registerGeneratedPassword.value = generatedPassword
            registerPendingSession.value = session
            unauthScreen.value = UnauthScreen.RegisterSuccess
        },
        tokenStore = tokenStore
    )
}

/*
 * Asks the server for an email preview using the worker id and a personnel number, then shows the
 * email screen with the returned address.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.data.api.RegisterFromPersonnelRequest

internal suspend fun sendEmailPreviewFromPersonnelNumber(
    personnelNumber: String,
    registerPersonnelNumber: MutableState<String?>,
    registerPhone: MutableState<String?>,
    registerWorkerId: MutableIntState,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    registerEmail: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>
) {
    // The number is stored and the phone cleared before the request, even if the preview then
    // fails. This way registerFromPersonnel later sends only the personnel number.
    registerPersonnelNumber.value = personnelNumber
    registerPhone.value = null
    submitRegistrationEmailPreview(
        request = RegisterFromPersonnelRequest(
            registerWorkerId.intValue,
            personnelNumber
        ),
        onLoading = { isLoading.value = it },
        onError = { globalError.value = it },
        onSuccess = { email ->
            registerEmail.value = email
            unauthScreen.value = UnauthScreen.RegisterEmail
        }
    )
}

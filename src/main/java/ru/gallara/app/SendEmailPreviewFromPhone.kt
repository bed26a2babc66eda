package ru.gallara.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.gallara.app.data.api.RegisterFromPersonnelRequest

internal suspend fun sendEmailPreviewFromPhone(
    phone: String,
    registerPhone: MutableState<String?>,
    registerPersonnelNumber: MutableState<String?>,
    registerWorkerId: MutableIntState,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    registerEmail: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>
) {
    // This mirrors the personnel-number path. The phone is kept and the personnel number is
    // cleared, so registration later sends only the phone.
    registerPhone.value = phone
    registerPersonnelNumber.value = null
    submitRegistrationEmailPreview(
        request = RegisterFromPersonnelRequest(
            workerId = registerWorkerId.intValue,
            phone = phone
        ),
        onLoading = { isLoading.value = it },
        onError = { globalError.value = it },
        onSuccess = { email ->
            registerEmail.value = email
            unauthScreen.value = UnauthScreen.RegisterEmail
        }
    )
}

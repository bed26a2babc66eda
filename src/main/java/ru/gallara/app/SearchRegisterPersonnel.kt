/*
 * Searches personnel records by full name and sends the unauthenticated flow to either a match
 * screen or a not-found screen. The loading flag, error and result holders are Compose state
 * shared with the caller.
 */
package ru.gallara.app

import androidx.compose.runtime.MutableState
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.PersonnelCandidate
import ru.gallara.app.data.api.PersonnelSearchRequest

internal suspend fun searchRegisterPersonnel(
    lastName: String,
    firstName: String,
    patronymic: String,
    notFoundDefault: String,
    isLoading: MutableState<Boolean>,
    globalError: MutableState<String?>,
    registerNotFoundMessage: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>,
    registerCandidates: MutableState<List<PersonnelCandidate>>
) {
    // The previous error is cleared before the call, so an old message is not left on screen next
    // to the new outcome.
    isLoading.value = true
    globalError.value = null
    try {
        val resp = ApiClient.inkKey.searchPersonnel(
            PersonnelSearchRequest(lastName = lastName, firstName = firstName, patronymic = patronymic)
        )
        // An empty candidate list is not an error. It shows the caller's notFoundDefault text on
        // RegisterNotFound.
        if (resp.candidates.isEmpty()) {
            registerNotFoundMessage.value = notFoundDefault
            unauthScreen.value = UnauthScreen.RegisterNotFound
        } else {
            registerCandidates.value = resp.candidates
            unauthScreen.value = UnauthScreen.RegisterMatch
        }
    } catch (e: Exception) {
        globalError.value = ApiClient.errorMessage(e)
    } finally {
        // The loading flag is reset whether the search succeeds or throws.
        isLoading.value = false
    }
}

/*
 * Builds the activity's root Compose UI and routes between signed-in screens and the sign-in and
 * registration screens, depending on whether a session exists. All UI state lives in remembered
 * holders inside invoke. The holder objects are passed to top-level helpers and suspend calls,
 * which write results back into them and so trigger recomposition, while delegated vars read the
 * same holders during composition. A spinner covers the screen until Bootstrap sets the
 * bootstrapped flag. After that, AuthScreen picks the menu or testing page when signed in, and
 * UnauthScreen steps through login and a multi-step registration whose values resetRegisterFlow
 * clears together. App updates start from the login screen, sometimes after a release-notes
 * dialog, and their progress flags are cleared in a finally block.
 */
package ru.gallara.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.PersonnelCandidate
import ru.gallara.app.ui.LoginScreen
import ru.gallara.app.ui.MainMenuScreen
import ru.gallara.app.ui.TestingSystemScreen
import ru.gallara.app.ui.register.RegisterAdminNoticeScreen
import ru.gallara.app.ui.register.RegisterEmailScreen
import ru.gallara.app.ui.register.RegisterFioScreen
import ru.gallara.app.ui.register.RegisterMatchScreen
import ru.gallara.app.ui.register.RegisterPersonnelScreen
import ru.gallara.app.ui.register.RegisterPhoneScreen
import ru.gallara.app.ui.register.RegisterSuccessScreen

/**
 * Puts the update progress UI back to idle, whether the update finished, failed or was cancelled;
 * runAppUpdate calls it from a finally block.
 */
internal fun finishUpdateUi(
    isUpdatingApp: MutableState<Boolean>,
    updateProgressLabel: MutableState<String?>,
    updateDownloadedBytes: MutableState<Long?>,
    updateTotalBytes: MutableState<Long?>,
) {
    // updateProgressPercent is not reset here. LoginScreen only receives the percent while
    // isUpdatingApp is true, so clearing this flag is enough to hide a stale value.
    isUpdatingApp.value = false
    updateProgressLabel.value = null
    updateDownloadedBytes.value = null
    updateTotalBytes.value = null
}

/**
 * Checks a stored session against the server and returns either a refreshed copy, the stored copy
 * unchanged, or null once the token has been refused.
 */
internal suspend fun restoreSessionFromStore(store: TokenStore): Session? {
    // With nothing stored there is no network call, and the result is null, meaning "show the
    // sign-in side".
    val stored = store.currentSession() ?: return null
    return try {
        // Only login and fullName are taken from the response. The bearer, password and any other
        // stored fields are carried over unchanged by copy.
        val inkInfo = ApiClient.inkKey.me(stored.bearer)
        val session = stored.copy(
            login = inkInfo.login,
            fullName = inkInfo.fullName,
        )
        // The refreshed session is saved before it is returned, so the next start begins from the
        // newer login and name.
        store.save(session)
        session
    } catch (e: Exception) {
        // Only a refused token ends the session; offline or a failing server keeps the stored one.
        if (e !is HttpException || e.code() != 401) return stored
        // A 401 wipes the store so the next start does not retry the same rejected token; null
        // sends the UI to the login screen.
        store.clear()
        null
    }
}

/**
 * Saves a session and then switches the UI into the signed-in menu. The registration success step
 * uses it, passing a reset of the registration values as onDone.
 */
internal fun persistSession(
    scope: CoroutineScope,
    store: TokenStore,
    session: MutableState<Session?>,
    authScreen: MutableState<AuthScreen>,
    auth: Session,
    onDone: () -> Unit = {},
) {
    // Returns at once; the save and the state changes happen later in the launched coroutine, so
    // callers must not expect session to be set when this returns.
    scope.launch {
        // The store write runs on the IO dispatcher, and the code below resumes on the scope's own
        // dispatcher, where Compose state is written.
        withContext(Dispatchers.IO) {
            store.save(auth)
        }
        // The session is set only after the save completes, so the UI never shows the menu for a
        // session that failed to persist; if save throws, the coroutine ends and the screen stays
        // as it was.
        session.value = auth
        authScreen.value = AuthScreen.Main
        // onDone runs last, after the screen has already switched to the signed-in branch, so a
        // registration reset here does not flash the login screen.
        onDone()
    }
}

/**
 * Clears every registration value and returns the unauthenticated side to Login. It is used by
 * back actions, by the success step and when the success screen has no pending session.
 */
internal fun resetRegisterFlow(
    registerCandidates: MutableState<List<PersonnelCandidate>>,
    registerWorkerId: MutableIntState,
    registerFullName: MutableState<String>,
    registerGeneratedPassword: MutableState<String>,
    registerPendingSession: MutableState<Session?>,
    registerPersonnelNumber: MutableState<String?>,
    registerPhone: MutableState<String?>,
    registerEmail: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>,
) {
    registerCandidates.value = emptyList()
    // -1 marks "no candidate chosen". The submit handlers below act only when the id is at least
    // 1, so after a reset they do nothing until a new match is confirmed.
    registerWorkerId.intValue = -1
    registerFullName.value = ""
    registerGeneratedPassword.value = ""
    registerPendingSession.value = null
    registerPersonnelNumber.value = null
    registerPhone.value = null
    registerEmail.value = ""
    // Setting the screen last means the Login screen never reads registration values that are
    // half-cleared, because all these writes land before the next recomposition.
    unauthScreen.value = UnauthScreen.Login
}

/**
 * Holds the activity for the update flow and exposes the whole screen tree through invoke, so the
 * activity can call an instance like a composable.
 */
class MainActivityContent(private val activity: MainActivity) {
    /**
     * Starts the update flow in a new coroutine and guarantees that the progress UI is cleared
     * afterwards. The same activity is passed both as activity and as mainActivity by every caller
     * here.
     */
    private fun runAppUpdate(
        scope: CoroutineScope,
        context: Context,
        activity: MainActivity,
        mainActivity: MainActivity,
        isUpdatingApp: MutableState<Boolean>,
        globalError: MutableState<String?>,
        updateInfoMessage: MutableState<String?>,
        updateProgressPercent: MutableIntState,
        updateProgressLabel: MutableState<String?>,
        updateDownloadedBytes: MutableState<Long?>,
        updateTotalBytes: MutableState<Long?>,
        hasAppUpdate: MutableState<Boolean>,
    ) {
        // The launch lets click handlers call this without suspending; scope is the composition's
        // scope, so leaving the composition cancels the flow.
        scope.launch {
            try {
                runAppUpdateFlow(
                    context = context,
                    activity = activity,
                    mainActivity = mainActivity,
                    isUpdatingApp = isUpdatingApp,
                    globalError = globalError,
                    updateInfoMessage = updateInfoMessage,
                    updateProgressPercent = updateProgressPercent,
                    updateProgressLabel = updateProgressLabel,
                    updateDownloadedBytes = updateDownloadedBytes,
                    updateTotalBytes = updateTotalBytes,
                    hasAppUpdate = hasAppUpdate,
                    scope = scope,
                )
            } finally {
                // finally also runs on exceptions and on cancellation, so the login screen never
                // stays stuck in the updating state.
                finishUpdateUi(isUpdatingApp, updateProgressLabel, updateDownloadedBytes, updateTotalBytes)
            }
        }
    }

    /**
     * Root composable. It declares all state, runs Bootstrap, defines the local actions, and then
     * draws exactly one screen chosen from the session and the two screen enums.
     */
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // Keyed to nothing, so one TokenStore built on the application context lives as long as
        // this composition and does not hold the activity.
        val tokenStore = remember { TokenStore(context.applicationContext) }
        // Every coroutine below is launched here, so work started by a click is cancelled when
        // this content leaves the composition.
        val scope = rememberCoroutineScope()

        // Each value is kept as a holder plus a delegated var. The holder is what helpers receive
        // so they can write back, and the var is what composition reads.
        val bootstrappedState = remember { mutableStateOf(false) }
        var bootstrapped by bootstrappedState
        val sessionState = remember { mutableStateOf<Session?>(null) }
        var session by sessionState
        val authScreenState = remember { mutableStateOf(AuthScreen.Main) }
        var authScreen by authScreenState

        val unauthScreenState = remember { mutableStateOf(UnauthScreen.Login) }
        var unauthScreen by unauthScreenState
        val isLoadingState = remember { mutableStateOf(false) }
        var isLoading by isLoadingState
        val isUpdatingAppState = remember { mutableStateOf(false) }
        var isUpdatingApp by isUpdatingAppState
        val updateProgressPercentState = remember { mutableIntStateOf(0) }
        var updateProgressPercent by updateProgressPercentState
        val updateProgressLabelState = remember { mutableStateOf<String?>(null) }
        var updateProgressLabel by updateProgressLabelState
        val updateDownloadedBytesState = remember { mutableStateOf<Long?>(null) }
        var updateDownloadedBytes by updateDownloadedBytesState
        val updateTotalBytesState = remember { mutableStateOf<Long?>(null) }
        var updateTotalBytes by updateTotalBytesState
        val globalErrorState = remember { mutableStateOf<String?>(null) }
        var globalError by globalErrorState
        val accountSuccessState = remember { mutableStateOf<String?>(null) }
        var accountSuccess by accountSuccessState
        val updateInfoMessageState = remember { mutableStateOf<String?>(null) }
        var updateInfoMessage by updateInfoMessageState
        val hasAppUpdateState = remember { mutableStateOf(false) }
        var hasAppUpdate by hasAppUpdateState
        val releaseNotesState = remember { mutableStateOf("") }
        var releaseNotes by releaseNotesState
        // The release-notes title is built from this, starting at the installed version name;
        // Bootstrap is given the holder and may replace it.
        val releaseNotesVersionNameState = remember { mutableStateOf(BuildConfig.VERSION_NAME) }
        var releaseNotesVersionName by releaseNotesVersionNameState
        // These two are plain remembered vars with no exposed holder, because only the handlers in
        // this function change them. showUpdateButton decides whether confirming the dialog starts
        // an update.
        var showUpdateDialog by remember { mutableStateOf(false) }
        var showUpdateButton by remember { mutableStateOf(false) }

        // Registration values move forward screen by screen: candidates come from the name search,
        // then the chosen worker id and name, then the personnel number or phone, then the email,
        // and finally the generated password and pending session.
        val registerCandidatesState = remember { mutableStateOf<List<PersonnelCandidate>>(emptyList()) }
        var registerCandidates by registerCandidatesState
        // -1 means no candidate is chosen; see resetRegisterFlow.
        val registerWorkerIdState = remember { mutableIntStateOf(-1) }
        var registerWorkerId by registerWorkerIdState
        val registerFullNameState = remember { mutableStateOf("") }
        var registerFullName by registerFullNameState
        val registerGeneratedPasswordState = remember { mutableStateOf("") }
        var registerGeneratedPassword by registerGeneratedPasswordState
        val registerPendingSessionState = remember { mutableStateOf<Session?>(null) }
        var registerPendingSession by registerPendingSessionState
        val registerNotFoundMessageState = remember { mutableStateOf("") }
        var registerNotFoundMessage by registerNotFoundMessageState
        val registerPersonnelNumberState = remember { mutableStateOf<String?>(null) }
        var registerPersonnelNumber by registerPersonnelNumberState
        val registerPhoneState = remember { mutableStateOf<String?>(null) }
        var registerPhone by registerPhoneState
        val registerEmailState = remember { mutableStateOf("") }
        var registerEmail by registerEmailState

        // Starts as true, so the register entry is offered by default; Bootstrap receives the
        // holder and may turn it off.
        val registrationEnabledState = remember { mutableStateOf(true) }
        var registrationEnabled by registrationEnabledState

        // Resolved during composition because the click lambdas below are not composable and
        // cannot call stringResource themselves.
        val notFoundMessage = stringResource(R.string.register_not_found_message)
        val notYouMessage = stringResource(R.string.register_not_you_message)

        // Bootstrap is the only call here that gets bootstrappedState, so whether the spinner
        // below ever goes away depends on it.
        Bootstrap(
            tokenStore = tokenStore,
            sessionState = sessionState,
            registrationEnabledState = registrationEnabledState,
            hasAppUpdateState = hasAppUpdateState,
            releaseNotesState = releaseNotesState,
            releaseNotesVersionNameState = releaseNotesVersionNameState,
            bootstrappedState = bootstrappedState,
        )

        // Local helper for the login button. It launches loginAndPersist with the holders it needs
        // and reports the outcome through onResult, which the login screen passes in as onDone.
        fun loginWithCredentials(
            username: String,
            password: String,
            onResult: (Result<Session>) -> Unit,
        ) {
            scope.launch {
                loginAndPersist(username, password, onResult, isLoadingState, scope, tokenStore, sessionState, authScreenState)
            }
        }

        // Changing the password needs the current one, which comes from the saved session rather
        // than from user input.
        fun changePassword(sessionValue: Session, newPassword: String) {
            val currentPassword = sessionValue.password
            // A blank stored password sets an error asking the user to sign out and back in, and
            // returns without launching anything, so no request is made.
            if (currentPassword.isBlank()) {
                globalError = "Текущий пароль не сохранён. Выйдите и войдите заново."
                return
            }
            // changePasswordAndSave gets the session and token store holders, so a successful
            // change can update the stored session that later screens read.
            scope.launch {
                changePasswordAndSave(
                    current = sessionValue,
                    newPwd = newPassword,
                    context = context,
                    isLoading = isLoadingState,
                    globalError = globalErrorState,
                    accountSuccess = accountSuccessState,
                    tokenStore = tokenStore,
                    sessionState = sessionState,
                )
            }
        }

        // Suspend helper used by the email screen; it turns the typed email into a registration
        // request for the candidate chosen earlier.
        suspend fun submitEmail(email: String) {
            // Normalises the address before sending: surrounding spaces are dropped and letters
            // are lowercased, so "  Name " becomes "name".
            val trimmedEmail = email.trim().lowercase()
            // Without a confirmed candidate (id still -1) it returns without an error message or
            // loading change, so the email screen simply stays put.
            if (registerWorkerId < 1) {
                return
            }
            registerFromPersonnel(
                email = trimmedEmail,
                tokenStore = tokenStore,
                registerWorkerId = registerWorkerIdState,
                registerPersonnelNumber = registerPersonnelNumberState,
                registerPhone = registerPhoneState,
                isLoading = isLoadingState,
                globalError = globalErrorState,
                registerGeneratedPassword = registerGeneratedPasswordState,
                registerPendingSession = registerPendingSessionState,
                unauthScreen = unauthScreenState,
            )
        }

        // Until Bootstrap reports done, only a centered spinner is drawn and the early return
        // skips all routing, so no screen reads session state before it is restored.
        if (!bootstrapped) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return
        }

        // Copied into a local val so that smart-casting to non-null works inside the branch and
        // its lambdas.
        val currentSession = session
        if (currentSession != null) {
            // authScreen is only read while a session exists, and it is reset to Main by
            // persistSession whenever a session is set.
            when (authScreen) {
                AuthScreen.Main -> {
                    // Going to the testing page clears both messages first, so errors from an
                    // earlier visit are not shown there.
                    MainMenuScreen(
                        session = currentSession,
                        onTestingSystem = {
                            globalError = null
                            accountSuccess = null
                            authScreen = AuthScreen.TestingSystem
                        },
                        onLogout = {
                            scope.launch {
                                // Logout gets both the session holders and every registration
                                // holder, so signing out can leave the unauthenticated side clean
                                // for the next user.
                                logoutAndResetRegister(
                                    tokenStore = tokenStore,
                                    sessionState = sessionState,
                                    authScreen = authScreenState,
                                    registerCandidates = registerCandidatesState,
                                    registerWorkerId = registerWorkerIdState,
                                    registerFullName = registerFullNameState,
                                    registerGeneratedPassword = registerGeneratedPasswordState,
                                    registerPendingSession = registerPendingSessionState,
                                    registerPersonnelNumber = registerPersonnelNumberState,
                                    registerPhone = registerPhoneState,
                                    registerEmail = registerEmailState,
                                    unauthScreen = unauthScreenState,
                                )
                            }
                        },
                    )
                }
                // Testing-system page: it shows the account's login and saved password, opens the
                // testing site in a browser, and allows changing the password.
                AuthScreen.TestingSystem -> {
                    // The same globalError and accountSuccess holders are shared with
                    // changePassword, so its outcome appears here; onBack clears both before
                    // returning to the menu.
                    TestingSystemScreen(
                        login = currentSession.login,
                        password = currentSession.password,
                        isLoading = isLoading,
                        errorMessage = globalError,
                        successMessage = accountSuccess,
                        onOpenInBrowser = {
                            val url = "https://testing-server.example/"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        },
                        onChangePassword = { newPassword -> changePassword(currentSession, newPassword) },
                        onBack = {
                            globalError = null
                            accountSuccess = null
                            authScreen = AuthScreen.Main
                        },
                    )
                }
            }
        } else {
            // Unauthenticated routing. Each UnauthScreen value maps to one screen, and
            // registration moves forward by writing unauthScreen, either here or inside the
            // suspend helpers that receive its holder.
            when (unauthScreen) {
                UnauthScreen.Login -> {
                    // Progress values are passed only while an update runs; at other times the
                    // screen gets null, so leftover numbers from a finished update are never
                    // shown.
                    LoginScreen(
                        isLoading = isLoading,
                        isUpdatingApp = isUpdatingApp,
                        updateProgressPercent = if (isUpdatingApp) updateProgressPercent else null,
                        updateProgressLabel = updateProgressLabel,
                        updateDownloadedBytes = if (isUpdatingApp) updateDownloadedBytes else null,
                        updateTotalBytes = if (isUpdatingApp) updateTotalBytes else null,
                        loginError = globalError,
                        infoMessage = updateInfoMessage,
                        showReleaseNotes = showUpdateDialog,
                        releaseNotesTitle = context.getString(R.string.update_notes_title, releaseNotesVersionName),
                        releaseNotesText = releaseNotes,
                        releaseNotesConfirmLabel = if (showUpdateButton) {
                            // The dialog confirm button reads "update" when the dialog was opened
                            // from the update action and "OK" when it was opened from the version
                            // info.
                            context.getString(R.string.update_app_button)
                        } else {
                            context.getString(R.string.update_notes_ok)
                        },
                        hasAppUpdate = hasAppUpdate,
                        showRegister = registrationEnabled,
                        onClearError = { globalError = null },
                        onLogin = { loginValue, passwordValue, onDone ->
                            loginWithCredentials(loginValue, passwordValue, onDone)
                        },
                        onRegister = {
                            if (registrationEnabled) {
                                // The register button is honoured only while registration is
                                // enabled, which matches showRegister, in case the screen still
                                // calls the handler.
                                globalError = null
                                unauthScreen = UnauthScreen.RegisterFio
                            }
                        },
                        onUpdateApp = {
                            if (hasAppUpdate) {
                                // If an update is known to be available, the release notes are
                                // shown first with an update button, and the update only starts
                                // from onConfirmReleaseNotes.
                                showUpdateButton = true
                                showUpdateDialog = true
                            } else {
                                // With no known update, the flow runs directly; runAppUpdateFlow
                                // gets hasAppUpdate and updateInfoMessage, so its findings can
                                // show on this screen.
                                runAppUpdate(
                                    scope = scope,
                                    context = context,
                                    activity = activity,
                                    mainActivity = activity,
                                    isUpdatingApp = isUpdatingAppState,
                                    globalError = globalErrorState,
                                    updateInfoMessage = updateInfoMessageState,
                                    updateProgressPercent = updateProgressPercentState,
                                    updateProgressLabel = updateProgressLabelState,
                                    updateDownloadedBytes = updateDownloadedBytesState,
                                    updateTotalBytes = updateTotalBytesState,
                                    hasAppUpdate = hasAppUpdateState,
                                )
                            }
                        },
                        onVersionInfoClick = {
                            showUpdateButton = false
                            showUpdateDialog = true
                        },
                        onDismissReleaseNotes = {
                            showUpdateDialog = false
                            showUpdateButton = false
                        },
                        onConfirmReleaseNotes = {
                            showUpdateDialog = false
                            if (showUpdateButton) {
                                // The flag is cleared before starting, so the next time the dialog
                                // opens from version info it shows OK, not update.
                                showUpdateButton = false
                                // Reached only when the dialog was opened by onUpdateApp; a plain
                                // dismiss or the version info path never starts an update.
                                runAppUpdate(
                                    scope = scope,
                                    context = context,
                                    activity = activity,
                                    mainActivity = activity,
                                    isUpdatingApp = isUpdatingAppState,
                                    globalError = globalErrorState,
                                    updateInfoMessage = updateInfoMessageState,
                                    updateProgressPercent = updateProgressPercentState,
                                    updateProgressLabel = updateProgressLabelState,
                                    updateDownloadedBytes = updateDownloadedBytesState,
                                    updateTotalBytes = updateTotalBytesState,
                                    hasAppUpdate = hasAppUpdateState,
                                )
                            }
                        },
                    )
                }
                // First registration step: the user enters their full name and it is searched
                // among personnel. Back clears all registration values and the error.
                UnauthScreen.RegisterFio -> {
                    RegisterFioScreen(
                        isLoading = isLoading,
                        error = globalError,
                        onBack = {
                            resetRegisterFlow(
                                registerCandidates = registerCandidatesState,
                                registerWorkerId = registerWorkerIdState,
                                registerFullName = registerFullNameState,
                                registerGeneratedPassword = registerGeneratedPasswordState,
                                registerPendingSession = registerPendingSessionState,
                                registerPersonnelNumber = registerPersonnelNumberState,
                                registerPhone = registerPhoneState,
                                registerEmail = registerEmailState,
                                unauthScreen = unauthScreenState,
                            )
                            globalError = null
                        },
                        onConfirm = { lastName, firstName, patronymic ->
                            scope.launch {
                                // No screen change happens here. The search receives
                                // unauthScreenState along with the candidate list and not-found
                                // message holders, with notFoundMessage as its default text.
                                searchRegisterPersonnel(
                                    lastName = lastName,
                                    firstName = firstName,
                                    patronymic = patronymic,
                                    notFoundDefault = notFoundMessage,
                                    isLoading = isLoadingState,
                                    globalError = globalErrorState,
                                    registerNotFoundMessage = registerNotFoundMessageState,
                                    unauthScreen = unauthScreenState,
                                    registerCandidates = registerCandidatesState,
                                )
                            }
                        },
                    )
                }
                // Lists the candidates from the search. Yes records the chosen worker, and No
                // explains that the user should contact an administrator.
                UnauthScreen.RegisterMatch -> {
                    RegisterMatchScreen(
                        candidates = registerCandidates,
                        onBack = { unauthScreen = UnauthScreen.RegisterFio },
                        onConfirmYes = { candidateId ->
                            val candidate = registerCandidates.firstOrNull { it.id == candidateId }
                            if (candidate != null) {
                                // This id is what allows the later submit handlers to act (they
                                // check it is at least 1); if the id is not in the current list,
                                // nothing changes and the screen stays.
                                registerWorkerId = candidateId
                                registerFullName = candidate.fullName
                                globalError = null
                                unauthScreen = UnauthScreen.RegisterPersonnel
                            }
                        },
                        onConfirmNo = {
                            registerNotFoundMessage = notYouMessage
                            unauthScreen = UnauthScreen.RegisterNotFound
                        },
                    )
                }
                // Dead end of registration that shows why the user cannot continue; back clears
                // the whole flow rather than returning one step.
                UnauthScreen.RegisterNotFound -> {
                    // Falls back to the generic not-found text when no specific message was
                    // stored, e.g. the initial empty value.
                    RegisterAdminNoticeScreen(
                        message = registerNotFoundMessage.ifBlank { notFoundMessage },
                        onBack = {
                            resetRegisterFlow(
                                registerCandidates = registerCandidatesState,
                                registerWorkerId = registerWorkerIdState,
                                registerFullName = registerFullNameState,
                                registerGeneratedPassword = registerGeneratedPasswordState,
                                registerPendingSession = registerPendingSessionState,
                                registerPersonnelNumber = registerPersonnelNumberState,
                                registerPhone = registerPhoneState,
                                registerEmail = registerEmailState,
                                unauthScreen = unauthScreenState,
                            )
                            globalError = null
                        },
                    )
                }
                // Identifies the chosen worker by personnel number; onEnterPhone switches to the
                // phone alternative for the same worker.
                UnauthScreen.RegisterPersonnel -> {
                    RegisterPersonnelScreen(
                        fullName = registerFullName,
                        isLoading = isLoading,
                        errorMessage = globalError,
                        onBack = { 
                            globalError = null
                            unauthScreen = UnauthScreen.RegisterMatch 
                        },
                        onSubmit = { personnelNumber ->
                            if (registerWorkerId >= 1) {
                                // Loading is switched on and the old error cleared before the
                                // request; the helper gets the loading and screen holders, so
                                // turning loading off and moving to the email step happen inside
                                // it.
                                scope.launch {
                                    isLoading = true
                                    globalError = null
                                    sendEmailPreviewFromPersonnelNumber(
                                        personnelNumber = personnelNumber,
                                        registerPersonnelNumber = registerPersonnelNumberState,
                                        registerPhone = registerPhoneState,
                                        registerWorkerId = registerWorkerIdState,
                                        isLoading = isLoadingState,
                                        globalError = globalErrorState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            }
                        },
                        onEnterPhone = {
                            globalError = null
                            unauthScreen = UnauthScreen.RegisterPhone
                        },
                    )
                }
                // Phone alternative to the personnel number step, for the same worker; back
                // returns to the personnel number screen.
                UnauthScreen.RegisterPhone -> {
                    RegisterPhoneScreen(
                        fullName = registerFullName,
                        isLoading = isLoading,
                        errorMessage = globalError,
                        onBack = { 
                            globalError = null
                            unauthScreen = UnauthScreen.RegisterPersonnel 
                        },
                        onSubmit = { phoneNumber ->
                            if (registerWorkerId >= 1) {
                                // Same pattern as the personnel number submit; both the phone and
                                // the personnel number holders are passed, so the helper can
                                // record which identifier was used.
                                scope.launch {
                                    isLoading = true
                                    globalError = null
                                    sendEmailPreviewFromPhone(
                                        phone = phoneNumber,
                                        registerPhone = registerPhoneState,
                                        registerPersonnelNumber = registerPersonnelNumberState,
                                        registerWorkerId = registerWorkerIdState,
                                        isLoading = isLoadingState,
                                        globalError = globalErrorState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            }
                        },
                    )
                }
                // Asks for the email, prefilled from registerEmail. Back returns to whichever
                // identifier step the user came through.
                UnauthScreen.RegisterEmail -> {
                    RegisterEmailScreen(
                        fullName = registerFullName,
                        initialEmail = registerEmail,
                        isLoading = isLoading,
                        errorMessage = globalError,
                        onBack = {
                            globalError = null
                            unauthScreen = if (!registerPersonnelNumber.isNullOrBlank()) {
                                // A non-blank personnel number means that path was used, so back
                                // leads there. Otherwise, for example when only a phone was
                                // recorded, back leads to the phone screen.
                                UnauthScreen.RegisterPersonnel
                            } else {
                                UnauthScreen.RegisterPhone
                            }
                        },
                        onSubmit = { emailValue ->
                            if (registerWorkerId >= 1) {
                                // The same worker check is repeated inside submitEmail; here it
                                // avoids launching a coroutine that would do nothing.
                                scope.launch {
                                    submitEmail(emailValue)
                                }
                            }
                        },
                    )
                }
                // Last step. It shows the new login and generated password, then signs the user in
                // with the pending session.
                UnauthScreen.RegisterSuccess -> {
                    val localSession = registerPendingSession
                    // Read into a local val so that the session used by onContinue is the one
                    // shown, even if the holder changes later.
                    if (localSession != null) {
                        // Continue saves the session and switches to the signed-in menu first; the
                        // registration values are cleared only in the callback that runs
                        // afterwards.
                        RegisterSuccessScreen(
                            login = localSession.login,
                            password = registerGeneratedPassword,
                            onContinue = {
                                persistSession(
                                    scope = scope,
                                    store = tokenStore,
                                    session = sessionState,
                                    authScreen = authScreenState,
                                    auth = localSession,
                                ) {
                                    // Runs after session is set, so the screen does not fall back
                                    // to Login; the reset just clears values and leaves Login
                                    // ready for after a logout.
                                    resetRegisterFlow(
                                        registerCandidates = registerCandidatesState,
                                        registerWorkerId = registerWorkerIdState,
                                        registerFullName = registerFullNameState,
                                        registerGeneratedPassword = registerGeneratedPasswordState,
                                        registerPendingSession = registerPendingSessionState,
                                        registerPersonnelNumber = registerPersonnelNumberState,
                                        registerPhone = registerPhoneState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            },
                        )
                    } else {
                        // Without a pending session there is nothing to show, so the flow is reset
                        // during composition; the new unauthScreen value then recomposes into the
                        // login screen.
                        resetRegisterFlow(
                            registerCandidates = registerCandidatesState,
                            registerWorkerId = registerWorkerIdState,
                            registerFullName = registerFullNameState,
                            registerGeneratedPassword = registerGeneratedPasswordState,
                            registerPendingSession = registerPendingSessionState,
                            registerPersonnelNumber = registerPersonnelNumberState,
                            registerPhone = registerPhoneState,
                            registerEmail = registerEmailState,
                            unauthScreen = unauthScreenState,
                        )
                    }
                }
            }
        }
    }
}

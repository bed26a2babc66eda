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

internal fun finishUpdateUi(
    cooldownActive: MutableState<Boolean>,
    loginName: MutableState<String?>,
    cooldownEnd: MutableState<Long?>,
    retryDeadline: MutableState<Long?>,
) {
    cooldownActive.value = false
    loginName.value = null
    cooldownEnd.value = null
    retryDeadline.value = null
}

internal suspend fun restoreSessionFromStore(store: TokenStore): Session? {
    val stored = store.currentSession() ?: return null
    return try {
        val inkInfo = ApiClient.inkKey.me(stored.bearer)
        val session = stored.copy(
            login = inkInfo.login,
            fullName = inkInfo.fullName,
        )
        store.save(session)
        session
    } catch (e: Exception) {
        // Only a refused token ends the session; offline or a failing server keeps the stored one.
        if (e !is HttpException || e.code() != 401) return stored
        store.clear()
        null
    }
}

internal fun persistSession(
    scope: CoroutineScope,
    store: TokenStore,
    session: MutableState<Session?>,
    authScreen: MutableState<AuthScreen>,
    auth: Session,
    onDone: () -> Unit = {},
) {
    scope.launch {
        withContext(Dispatchers.IO) {
            store.save(auth)
        }
        session.value = auth
        authScreen.value = AuthScreen.Main
        onDone()
    }
}

internal fun resetRegisterFlow(
    personnelCandidates: MutableState<List<PersonnelCandidate>>,
    selectedPersonnelId: MutableIntState,
    registerFullName: MutableState<String>,
    registerPhoneNumber: MutableState<String>,
    registeredSession: MutableState<Session?>,
    registerPhone: MutableState<String?>,
    registerCode: MutableState<String?>,
    registerEmail: MutableState<String>,
    unauthScreen: MutableState<UnauthScreen>,
) {
    personnelCandidates.value = emptyList()
    selectedPersonnelId.intValue = -1
    registerFullName.value = ""
    registerPhoneNumber.value = ""
    registeredSession.value = null
    registerPhone.value = null
    registerCode.value = null
    registerEmail.value = ""
    unauthScreen.value = UnauthScreen.Login
}

class MainActivityContent(private val activity: MainActivity) {
    private fun runAppUpdate(
        scope: CoroutineScope,
        context: Context,
        activity: MainActivity,
        updateActivity: MainActivity,
        cooldownActive: MutableState<Boolean>,
        testingPassword: MutableState<String?>,
        pinCode: MutableState<String?>,
        cooldownSeconds: MutableIntState,
        loginName: MutableState<String?>,
        cooldownEnd: MutableState<Long?>,
        retryDeadline: MutableState<Long?>,
        isUpdateRequired: MutableState<Boolean>,
    ) {
        scope.launch {
            try {
                runAppUpdateFlow(
                    context = context,
                    activity = activity,
                    mainActivity = updateActivity,
                    isUpdatingApp = cooldownActive,
                    globalError = testingPassword,
                    updateInfoMessage = pinCode,
                    updateProgressPercent = cooldownSeconds,
                    updateProgressLabel = loginName,
                    updateDownloadedBytes = cooldownEnd,
                    updateTotalBytes = retryDeadline,
                    hasAppUpdate = isUpdateRequired,
                    scope = scope,
                )
            } finally {
                finishUpdateUi(cooldownActive, loginName, cooldownEnd, retryDeadline)
            }
        }
    }

    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        val tokenStore = remember { TokenStore(context.applicationContext) }
        val scope = rememberCoroutineScope()

        val isReadyState = remember { mutableStateOf(false) }
        var isReady by isReadyState
        val sessionState = remember { mutableStateOf<Session?>(null) }
        var session by sessionState
        val authScreenState = remember { mutableStateOf(AuthScreen.Main) }
        var authScreen by authScreenState

        val unauthScreenState = remember { mutableStateOf(UnauthScreen.Login) }
        var unauthScreen by unauthScreenState
        val isBusyState = remember { mutableStateOf(false) }
        var isBusy by isBusyState
        val cooldownActiveState = remember { mutableStateOf(false) }
        var cooldownActive by cooldownActiveState
        val cooldownSecondsState = remember { mutableIntStateOf(0) }
        var cooldownSeconds by cooldownSecondsState
        val loginNameState = remember { mutableStateOf<String?>(null) }
        var loginName by loginNameState
        val cooldownEndState = remember { mutableStateOf<Long?>(null) }
        var cooldownEnd by cooldownEndState
        val retryDeadlineState = remember { mutableStateOf<Long?>(null) }
        var retryDeadline by retryDeadlineState
        val testingPasswordState = remember { mutableStateOf<String?>(null) }
        var testingPassword by testingPasswordState
        val testingPasswordNewState = remember { mutableStateOf<String?>(null) }
        var testingPasswordNew by testingPasswordNewState
        val pinCodeState = remember { mutableStateOf<String?>(null) }
        var pinCode by pinCodeState
        val isUpdateRequiredState = remember { mutableStateOf(false) }
        var isUpdateRequired by isUpdateRequiredState
        val updateNotesState = remember { mutableStateOf("") }
        var updateNotes by updateNotesState
        val updateVersionState = remember { mutableStateOf(BuildConfig.VERSION_NAME) }
        var updateVersion by updateVersionState
        var showUpdateDialog by remember { mutableStateOf(false) }
        var showUpdateButton by remember { mutableStateOf(false) }

        val personnelCandidatesState = remember { mutableStateOf<List<PersonnelCandidate>>(emptyList()) }
        var personnelCandidates by personnelCandidatesState
        val selectedPersonnelIdState = remember { mutableIntStateOf(-1) }
        var selectedPersonnelId by selectedPersonnelIdState
        val registerFullNameState = remember { mutableStateOf("") }
        var registerFullName by registerFullNameState
        val registerPhoneNumberState = remember { mutableStateOf("") }
        var registerPhoneNumber by registerPhoneNumberState
        val registeredSessionState = remember { mutableStateOf<Session?>(null) }
        var registeredSession by registeredSessionState
        val registerSearchState = remember { mutableStateOf("") }
        var registerSearch by registerSearchState
        val registerPhoneState = remember { mutableStateOf<String?>(null) }
        var registerPhone by registerPhoneState
        val registerCodeState = remember { mutableStateOf<String?>(null) }
        var registerCode by registerCodeState
        val registerEmailState = remember { mutableStateOf("") }
        var registerEmail by registerEmailState

        val isFirstRunState = remember { mutableStateOf(true) }
        var isFirstRun by isFirstRunState

        val updateActivity = context as MainActivity
        val notFoundMessage = stringResource(R.string.register_not_found_message)
        val notYouMessage = stringResource(R.string.register_not_you_message)

        Bootstrap(
            tokenStore = tokenStore,
            sessionState = sessionState,
            registrationEnabledState = isFirstRunState,
            hasAppUpdateState = isUpdateRequiredState,
            releaseNotesState = updateNotesState,
            releaseNotesVersionNameState = updateVersionState,
            bootstrappedState = isReadyState,
        )

        fun loginWithCredentials(
            username: String,
            password: String,
            onResult: (Result<Session>) -> Unit,
        ) {
            scope.launch {
                loginAndPersist(username, password, onResult, isBusyState, scope, tokenStore, sessionState, authScreenState)
            }
        }

        fun changePassword(sessionValue: Session, newPassword: String) {
            val currentPassword = sessionValue.password
            if (currentPassword.isBlank()) {
                testingPassword = "Текущий пароль не сохранён. Выйдите и войдите заново."
                return
            }
            scope.launch {
                changePasswordAndSave(
                    current = sessionValue,
                    newPwd = newPassword,
                    context = context,
                    isLoading = isBusyState,
                    globalError = testingPasswordState,
                    accountSuccess = testingPasswordNewState,
                    tokenStore = tokenStore,
                    sessionState = sessionState,
                )
            }
        }

        suspend fun submitEmail(email: String) {
            val trimmedEmail = email.trim().lowercase()
            if (selectedPersonnelId < 1) {
                return
            }
            registerFromPersonnel(
                email = trimmedEmail,
                tokenStore = tokenStore,
                registerWorkerId = selectedPersonnelIdState,
                registerTab = registerPhoneState,
                registerPhone = registerCodeState,
                isLoading = isBusyState,
                globalError = testingPasswordState,
                registerGeneratedPassword = registerPhoneNumberState,
                registerPendingSession = registeredSessionState,
                unauthScreen = unauthScreenState,
            )
        }

        if (!isReady) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            return
        }

        val currentSession = session
        if (currentSession != null) {
            val sessionValue = currentSession
            when (authScreen) {
                AuthScreen.Main -> {
                    MainMenuScreen(
                        session = sessionValue,
                        onTestingSystem = {
                            testingPassword = null
                            testingPasswordNew = null
                            authScreen = AuthScreen.TestingSystem
                        },
                        onLogout = {
                            scope.launch {
                                logoutAndResetRegister(
                                    tokenStore = tokenStore,
                                    sessionState = sessionState,
                                    authScreen = authScreenState,
                                    registerCandidates = personnelCandidatesState,
                                    registerWorkerId = selectedPersonnelIdState,
                                    registerFullName = registerFullNameState,
                                    registerGeneratedPassword = registerPhoneNumberState,
                                    registerPendingSession = registeredSessionState,
                                    registerTab = registerPhoneState,
                                    registerPhone = registerCodeState,
                                    registerEmail = registerEmailState,
                                    unauthScreen = unauthScreenState,
                                )
                            }
                        },
                    )
                }
                AuthScreen.TestingSystem -> {
                    TestingSystemScreen(
                        login = sessionValue.login,
                        password = sessionValue.password,
                        isLoading = isBusy,
                        errorMessage = testingPassword,
                        successMessage = testingPasswordNew,
                        onOpenInBrowser = {
                            val url = "${"https://testing-server.example".trimEnd('/')}/"
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(intent)
                        },
                        onChangePassword = { newPassword -> changePassword(sessionValue, newPassword) },
                        onBack = {
                            testingPassword = null
                            testingPasswordNew = null
                            authScreen = AuthScreen.Main
                        },
                    )
                }
            }
        } else {
            when (unauthScreen) {
                UnauthScreen.Login -> {
                    LoginScreen(
                        isLoading = isBusy,
                        isUpdatingApp = cooldownActive,
                        updateProgressPercent = if (cooldownActive) cooldownSeconds else null,
                        updateProgressLabel = loginName,
                        updateDownloadedBytes = if (cooldownActive) cooldownEnd else null,
                        updateTotalBytes = if (cooldownActive) retryDeadline else null,
                        loginError = testingPassword,
                        infoMessage = pinCode,
                        showReleaseNotes = showUpdateDialog,
                        releaseNotesTitle = context.getString(R.string.update_notes_title, updateVersion),
                        releaseNotesText = updateNotes,
                        releaseNotesConfirmLabel = if (showUpdateButton) {
                            context.getString(R.string.update_app_button)
                        } else {
                            context.getString(R.string.update_notes_ok)
                        },
                        hasAppUpdate = isUpdateRequired,
                        showRegister = isFirstRun,
                        onClearError = { testingPassword = null },
                        onLogin = { loginValue, passwordValue, onDone ->
                            loginWithCredentials(loginValue, passwordValue, onDone)
                        },
                        onRegister = {
                            if (isFirstRun) {
                                testingPassword = null
                                unauthScreen = UnauthScreen.RegisterFio
                            }
                        },
                        onUpdateApp = {
                            if (isUpdateRequired) {
                                showUpdateButton = true
                                showUpdateDialog = true
                            } else {
                                runAppUpdate(
                                    scope = scope,
                                    context = context,
                                    activity = updateActivity,
                                    updateActivity = activity,
                                    cooldownActive = cooldownActiveState,
                                    testingPassword = testingPasswordState,
                                    pinCode = pinCodeState,
                                    cooldownSeconds = cooldownSecondsState,
                                    loginName = loginNameState,
                                    cooldownEnd = cooldownEndState,
                                    retryDeadline = retryDeadlineState,
                                    isUpdateRequired = isUpdateRequiredState,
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
                                showUpdateButton = false
                                runAppUpdate(
                                    scope = scope,
                                    context = context,
                                    activity = updateActivity,
                                    updateActivity = activity,
                                    cooldownActive = cooldownActiveState,
                                    testingPassword = testingPasswordState,
                                    pinCode = pinCodeState,
                                    cooldownSeconds = cooldownSecondsState,
                                    loginName = loginNameState,
                                    cooldownEnd = cooldownEndState,
                                    retryDeadline = retryDeadlineState,
                                    isUpdateRequired = isUpdateRequiredState,
                                )
                            }
                        },
                    )
                }
                UnauthScreen.RegisterFio -> {
                    RegisterFioScreen(
                        isLoading = isBusy,
                        error = testingPassword,
                        onBack = {
                            resetRegisterFlow(
                                personnelCandidates = personnelCandidatesState,
                                selectedPersonnelId = selectedPersonnelIdState,
                                registerFullName = registerFullNameState,
                                registerPhoneNumber = registerPhoneNumberState,
                                registeredSession = registeredSessionState,
                                registerPhone = registerPhoneState,
                                registerCode = registerCodeState,
                                registerEmail = registerEmailState,
                                unauthScreen = unauthScreenState,
                            )
                            testingPassword = null
                        },
                        onConfirm = { lastName, firstName, patronymic ->
                            scope.launch {
                                searchRegisterPersonnel(
                                    lastName = lastName,
                                    firstName = firstName,
                                    patronymic = patronymic,
                                    notFoundDefault = notFoundMessage,
                                    isLoading = isBusyState,
                                    globalError = testingPasswordState,
                                    registerNotFoundMessage = registerSearchState,
                                    unauthScreen = unauthScreenState,
                                    registerCandidates = personnelCandidatesState,
                                )
                            }
                        },
                    )
                }
                UnauthScreen.RegisterMatch -> {
                    RegisterMatchScreen(
                        candidates = personnelCandidates,
                        onBack = { unauthScreen = UnauthScreen.RegisterFio },
                        onConfirmYes = { candidateId ->
                            val candidate = personnelCandidates.firstOrNull { it.id == candidateId }
                            if (candidate != null) {
                                selectedPersonnelId = candidateId
                                registerFullName = candidate.fullName
                                testingPassword = null
                                unauthScreen = UnauthScreen.RegisterPersonnel
                            }
                        },
                        onConfirmNo = {
                            registerSearch = notYouMessage
                            unauthScreen = UnauthScreen.RegisterNotFound
                        },
                    )
                }
                UnauthScreen.RegisterNotFound -> {
                    RegisterAdminNoticeScreen(
                        message = registerSearch.ifBlank { notFoundMessage },
                        onBack = {
                            resetRegisterFlow(
                                personnelCandidates = personnelCandidatesState,
                                selectedPersonnelId = selectedPersonnelIdState,
                                registerFullName = registerFullNameState,
                                registerPhoneNumber = registerPhoneNumberState,
                                registeredSession = registeredSessionState,
                                registerPhone = registerPhoneState,
                                registerCode = registerCodeState,
                                registerEmail = registerEmailState,
                                unauthScreen = unauthScreenState,
                            )
                            testingPassword = null
                        },
                    )
                }
                UnauthScreen.RegisterPersonnel -> {
                    RegisterPersonnelScreen(
                        fullName = registerFullName,
                        isLoading = isBusy,
                        errorMessage = testingPassword,
                        onBack = { 
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterMatch 
                        },
                        onSubmit = { personnelNumber ->
                            if (selectedPersonnelId >= 1) {
                                scope.launch {
                                    isBusy = true
                                    testingPassword = null
                                    sendEmailPreviewFromPersonnelNumber(
                                        personnelNumber = personnelNumber,
                                        registerTab = registerPhoneState,
                                        registerPhone = registerCodeState,
                                        registerWorkerId = selectedPersonnelIdState,
                                        isLoading = isBusyState,
                                        globalError = testingPasswordState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            }
                        },
                        onEnterPhone = {
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterPhone
                        },
                    )
                }
                UnauthScreen.RegisterPhone -> {
                    RegisterPhoneScreen(
                        fullName = registerFullName,
                        isLoading = isBusy,
                        errorMessage = testingPassword,
                        onBack = { 
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterPersonnel 
                        },
                        onSubmit = { phoneNumber ->
                            if (selectedPersonnelId >= 1) {
                                scope.launch {
                                    isBusy = true
                                    testingPassword = null
                                    sendEmailPreviewFromPhone(
                                        phone = phoneNumber,
                                        registerPhone = registerCodeState,
                                        registerTab = registerPhoneState,
                                        registerWorkerId = selectedPersonnelIdState,
                                        isLoading = isBusyState,
                                        globalError = testingPasswordState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            }
                        },
                    )
                }
                UnauthScreen.RegisterEmail -> {
                    RegisterEmailScreen(
                        fullName = registerFullName,
                        initialEmail = registerEmail,
                        isLoading = isBusy,
                        errorMessage = testingPassword,
                        onBack = {
                            testingPassword = null
                            unauthScreen = if (!registerPhone.isNullOrBlank()) {
                                UnauthScreen.RegisterPersonnel
                            } else {
                                UnauthScreen.RegisterPhone
                            }
                        },
                        onSubmit = { emailValue ->
                            if (selectedPersonnelId >= 1) {
                                scope.launch {
                                    submitEmail(emailValue)
                                }
                            }
                        },
                    )
                }
                UnauthScreen.RegisterSuccess -> {
                    val localSession = registeredSession
                    if (localSession != null) {
                        RegisterSuccessScreen(
                            login = localSession.login,
                            password = registerPhoneNumber,
                            onContinue = {
                                persistSession(
                                    scope = scope,
                                    store = tokenStore,
                                    session = sessionState,
                                    authScreen = authScreenState,
                                    auth = localSession,
                                ) {
                                    resetRegisterFlow(
                                        personnelCandidates = personnelCandidatesState,
                                        selectedPersonnelId = selectedPersonnelIdState,
                                        registerFullName = registerFullNameState,
                                        registerPhoneNumber = registerPhoneNumberState,
                                        registeredSession = registeredSessionState,
                                        registerPhone = registerPhoneState,
                                        registerCode = registerCodeState,
                                        registerEmail = registerEmailState,
                                        unauthScreen = unauthScreenState,
                                    )
                                }
                            },
                        )
                    } else {
                        resetRegisterFlow(
                            personnelCandidates = personnelCandidatesState,
                            selectedPersonnelId = selectedPersonnelIdState,
                            registerFullName = registerFullNameState,
                            registerPhoneNumber = registerPhoneNumberState,
                            registeredSession = registeredSessionState,
                            registerPhone = registerPhoneState,
                            registerCode = registerCodeState,
                            registerEmail = registerEmailState,
                            unauthScreen = unauthScreenState,
                        )
                    }
                }
            }
        }
    }
}

package ru.gallara.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.AuthCallbackRequest
import ru.gallara.app.data.api.AuthLoginRequest
import ru.gallara.app.data.api.AuthVerifyRequest
import ru.gallara.app.data.api.AuthVerifyStatusRequest
import ru.gallara.app.data.api.InkPasswordChangeRequest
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

class MainActivityContent(private val activity: MainActivity) {
    private fun finishUpdateUi(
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
                    updateActivity = updateActivity,
                    cooldownActive = cooldownActive,
                    testingPassword = testingPassword,
                    pinCode = pinCode,
                    cooldownSeconds = cooldownSeconds,
                    loginName = loginName,
                    cooldownEnd = cooldownEnd,
                    retryDeadline = retryDeadline,
                    isUpdateRequired = isUpdateRequired,
                    scope = scope,
                )
            } finally {
                finishUpdateUi(cooldownActive, loginName, cooldownEnd, retryDeadline)
            }
        }
    }

    private suspend fun restoreSessionFromStore(store: TokenStore): Session? {
        val stored = store.currentSession() ?: return null
        return try {
            val inkInfo = ApiClient.inkKey.me(stored.bearer)
            val session = stored.copy(
                login = inkInfo.login,
                fullName = inkInfo.fullName,
            )
            store.save(session)
            session
        } catch (_: Exception) {
            store.clear()
            null
        }
    }

    private fun persistSession(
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

    private fun resetRegisterFlow(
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

    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        val tokenStore = remember { TokenStore(context.applicationContext) }
        val scope = rememberCoroutineScope()

        var isReady by remember { mutableStateOf(false) }
        val sessionState = remember { mutableStateOf<Session?>(null) }
        var session by sessionState
        val authScreenState = remember { mutableStateOf(AuthScreen.Main) }
        var authScreen by authScreenState

        val unauthScreenState = remember { mutableStateOf(UnauthScreen.Login) }
        var unauthScreen by unauthScreenState
        var isBusy by remember { mutableStateOf(false) }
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
        var testingPasswordNew by remember { mutableStateOf<String?>(null) }
        val pinCodeState = remember { mutableStateOf<String?>(null) }
        var pinCode by pinCodeState
        val isUpdateRequiredState = remember { mutableStateOf(false) }
        var isUpdateRequired by isUpdateRequiredState
        var updateNotes by remember { mutableStateOf("") }
        var updateVersion by remember { mutableStateOf("1.6.30") }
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
        var registerSearch by remember { mutableStateOf("") }
        val registerPhoneState = remember { mutableStateOf<String?>(null) }
        var registerPhone by registerPhoneState
        val registerCodeState = remember { mutableStateOf<String?>(null) }
        var registerCode by registerCodeState
        val registerEmailState = remember { mutableStateOf("") }
        var registerEmail by registerEmailState

        var isFirstRun by remember { mutableStateOf(true) }

        val updateActivity = context as MainActivity
        val notFoundMessage = stringResource(R.string.register_not_found_message)
        val notYouMessage = stringResource(R.string.register_not_you_message)

        LaunchedEffect(Unit) {
            session = restoreSessionFromStore(tokenStore)
            isReady = true
        }

        fun loginWithCredentials(
            username: String,
            password: String,
            onResult: (Boolean) -> Unit,
        ) {
            scope.launch {
                isBusy = true
                try {
                    ApiClient.authInit()
                    val response = ApiClient.authLogin(AuthLoginRequest(account = username, password = password))
                    val token = response.accessToken
                    if (token.isNullOrBlank()) {
                        onResult(false)
                    } else {
                        val inkInfo = try {
                            ApiClient.inkKey.me("Bearer $token")
                        } catch (_: Exception) {
                            null
                        }
                        persistSession(
                            scope = scope,
                            store = tokenStore,
                            session = sessionState,
                            authScreen = authScreenState,
                            auth = Session(
                                bearer = "Bearer $token",
                                login = inkInfo?.login ?: username,
                                fullName = inkInfo?.fullName ?: "",
                                password = password,
                            ),
                        )
                        onResult(true)
                    }
                } catch (ex: Exception) {
                    onResult(false)
                } finally {
                    isBusy = false
                }
            }
        }

        fun changePassword(sessionValue: Session, newPassword: String) {
            val currentPassword = sessionValue.password
            if (currentPassword.isBlank()) {
                testingPassword = "Текущий пароль не сохранён. Выйдите и войдите заново."
                return
            }
            scope.launch {
                isBusy = true
                try {
                    ApiClient.authInit()
                    val loginResponse = ApiClient.authLogin(
                        AuthLoginRequest(account = sessionValue.login, password = currentPassword),
                    )
                    val token = loginResponse.accessToken.orEmpty()
                    if (token.isBlank()) {
                        testingPassword = "Не удалось войти для смены пароля."
                        return@launch
                    }
                    val response = ApiClient.inkKey.changePassword(
                        "Bearer $token",
                        InkPasswordChangeRequest(
                            password = newPassword,
                            setAsTemporary = false,
                        ),
                    )
                    val message = when {
                        response.mustChangePassword == false -> "Пароль успешно обновлён. Текущий постоянный — сохранён."
                        response.message.isNotBlank() -> response.message
                        else -> "Пароль успешно обновлён. Текущий постоянный — сохранён."
                    }
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    tokenStore.save(sessionValue.copy(password = newPassword))
                    session = sessionValue.copy(password = newPassword)
                    testingPassword = null
                    testingPasswordNew = null
                } catch (ex: Exception) {
                    testingPassword = "Проверьте текущий пароль и попробуйте снова."
                } finally {
                    isBusy = false
                }
            }
        }

        suspend fun submitEmail(email: String) {
            val trimmedEmail = email.trim().lowercase()
            if (selectedPersonnelId < 1) {
                return
            }
            isBusy = true
            testingPassword = null
            try {
                ApiClient.authInit()
                val verify = ApiClient.authVerifyStatus(
                    AuthVerifyStatusRequest(
                        verificationId = registerCode.orEmpty(),
                        email = trimmedEmail,
                    ),
                )
                if (verify.success) {
                    registeredSession = Session(
                        bearer = "Bearer ${verify.accessToken}",
                        login = verify.login,
                        fullName = verify.fullName,
                        password = verify.password,
                    )
                    registerPhoneNumber = verify.phone
                    unauthScreen = UnauthScreen.RegisterSuccess
                } else {
                    registeredSession = null
                    unauthScreen = UnauthScreen.RegisterNotFound
                }
            } catch (ex: Exception) {
                testingPassword = "Проверьте e-mail и попробуйте снова."
            } finally {
                isBusy = false
            }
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
                                tokenStore.clear()
                                session = null
                                authScreen = AuthScreen.Main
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
                }
                AuthScreen.TestingSystem -> {
                    TestingSystemScreen(
                        login = sessionValue.login,
                        password = sessionValue.password,
                        isBusy = isBusy,
                        testingPassword = testingPassword,
                        testingPasswordNew = testingPasswordNew,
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
                        isBusy = isBusy,
                        cooldownActive = cooldownActive,
                        cooldownSeconds = if (cooldownActive) cooldownSeconds else null,
                        loginName = loginName,
                        cooldownEndMillis = if (cooldownActive) cooldownEnd else null,
                        retryDeadlineMillis = if (cooldownActive) retryDeadline else null,
                        testingPassword = testingPassword,
                        pinCode = pinCode,
                        showUpdateDialog = showUpdateDialog,
                        updateDialogTitle = context.getString(R.string.update_notes_title, updateVersion),
                        updateDialogMessage = updateNotes,
                        updateDialogConfirmText = if (showUpdateButton) {
                            context.getString(R.string.update_app_button)
                        } else {
                            context.getString(R.string.update_notes_ok)
                        },
                        isUpdateRequired = isUpdateRequired,
                        showRegisterButton = isFirstRun,
                        onResetError = { testingPassword = null },
                        onLogin = { loginValue, passwordValue, onDone ->
                            loginWithCredentials(loginValue, passwordValue, onDone)
                        },
                        onNavigateToSearch = {
                            if (isFirstRun) {
                                testingPassword = null
                                unauthScreen = UnauthScreen.RegisterFio
                            }
                        },
                        onStartUpdate = {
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
                        onDismissUpdateDialog = {
                            showUpdateButton = false
                            showUpdateDialog = true
                        },
                        onDismissUpdateDialogAction = {
                            showUpdateDialog = false
                            showUpdateButton = false
                        },
                        onDialogConfirm = {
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
                        isBusy = isBusy,
                        testingPassword = testingPassword,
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
                        onSubmit = { lastName, firstName, patronymic ->
                            scope.launch {
                                val query = listOf(lastName, firstName, patronymic)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" ")
                                isBusy = true
                                testingPassword = null
                                try {
                                    ApiClient.authInit()
                                    val response = ApiClient.authPersonnelMatch(query)
                                    personnelCandidates = response.matches
                                    if (response.matches.isEmpty()) {
                                        registerSearch = notFoundMessage
                                        unauthScreen = UnauthScreen.RegisterNotFound
                                    } else {
                                        unauthScreen = UnauthScreen.RegisterMatch
                                    }
                                } catch (ex: Exception) {
                                    registerSearch = notFoundMessage
                                    personnelCandidates = emptyList()
                                    unauthScreen = UnauthScreen.RegisterNotFound
                                } finally {
                                    isBusy = false
                                }
                            }
                        },
                    )
                }
                UnauthScreen.RegisterMatch -> {
                    RegisterMatchScreen(
                        candidates = personnelCandidates,
                        onBack = { unauthScreen = UnauthScreen.RegisterFio },
                        onSelect = { candidateId ->
                            val candidate = personnelCandidates.firstOrNull { it.id == candidateId }
                            if (candidate != null) {
                                selectedPersonnelId = candidateId
                                registerFullName = candidate.fullName
                                testingPassword = null
                                unauthScreen = UnauthScreen.RegisterPersonnel
                            }
                        },
                        onNotYou = {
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
                        isBusy = isBusy,
                        testingPassword = testingPassword,
                        onBack = { 
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterMatch 
                        },
                        onSubmit = { personnelNumber ->
                            if (selectedPersonnelId >= 1) {
                                scope.launch {
                                    isBusy = true
                                    testingPassword = null
                                    try {
                                        ApiClient.authInit()
                                        val response = ApiClient.authVerify(
                                            AuthVerifyRequest(
                                                personnelId = selectedPersonnelId,
                                                personnelNumber = personnelNumber,
                                            ),
                                        )
                                        registerPhone = response.maskedPhone
                                        registerCode = response.verificationId ?: ""
                                        registerEmail = ""
                                        testingPassword = null
                                        unauthScreen = UnauthScreen.RegisterEmail
                                    } catch (ex: Exception) {
                                        testingPassword = "Проверьте табельный номер и попробуйте снова."
                                    } finally {
                                        isBusy = false
                                    }
                                }
                            }
                        },
                        onUsePhone = {
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterPhone
                        },
                    )
                }
                UnauthScreen.RegisterPhone -> {
                    RegisterPhoneScreen(
                        fullName = registerFullName,
                        isBusy = isBusy,
                        testingPassword = testingPassword,
                        onBack = { 
                            testingPassword = null
                            unauthScreen = UnauthScreen.RegisterPersonnel 
                        },
                        onSubmit = { phoneNumber ->
                            if (selectedPersonnelId >= 1) {
                                scope.launch {
                                    isBusy = true
                                    testingPassword = null
                                    try {
                                        ApiClient.authInit()
                                        val response = ApiClient.authCallback(
                                            AuthCallbackRequest(
                                                verificationId = registerCode.orEmpty(),
                                                personnelId = selectedPersonnelId,
                                                phone = phoneNumber,
                                            ),
                                        )
                                        registerPhone = null
                                        registerCode = response.verificationId ?: ""
                                        registerEmail = ""
                                        unauthScreen = UnauthScreen.RegisterEmail
                                    } catch (ex: Exception) {
                                        testingPassword = "Проверьте номер телефона или код подтверждения."
                                    } finally {
                                        isBusy = false
                                    }
                                }
                            }
                        },
                    )
                }
                UnauthScreen.RegisterEmail -> {
                    RegisterEmailScreen(
                        fullName = registerFullName,
                        currentEmail = registerEmail,
                        isBusy = isBusy,
                        testingPassword = testingPassword,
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
                            fullName = localSession.login,
                            phone = registerPhoneNumber,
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

/*
 * Hosts the Compose UI in an edge-to-edge activity and provides two suspend helpers for
 * registration from personnel data. Before launching installPermissionLauncher, a caller stores a
 * retry action in retryUpdateAfterPermission. The result callback runs that action only if install
 * permission has now been granted, and then clears it. Both helpers turn loading on, clear any old
 * error and call the API. They report either success or the text from ApiClient.errorMessage, and
 * they always turn loading off in finally.
 */
package ru.gallara.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.RegisterFromPersonnelRequest
import ru.gallara.app.ui.theme.SpvtTheme
import ru.gallara.app.update.AppUpdateManager

class MainActivity : ComponentActivity() {
    internal var retryUpdateAfterPermission: (() -> Unit)? = null

    /**
     * registerForActivityResult must be called before the activity is started, and a property
     * initializer meets that requirement.
     */
    internal val installPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (AppUpdateManager.canRequestPackageInstalls(this)) {
            retryUpdateAfterPermission?.invoke()
        }

        // The action is cleared whether or not permission was granted, so a stale retry never runs
        // on a later result.
        retryUpdateAfterPermission = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SpvtTheme {
                // The value returned by MainActivityContent is invoked right away as the screen's
                // content.
                MainActivityContent(activity = this)()
            }
        }
    }
}

/** Регистрация по кадровым данным: сохраняет сессию и передаёт выданный пароль. */
internal suspend fun submitRegisterFromPersonnel(
    request: RegisterFromPersonnelRequest,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSuccess: (Session, String) -> Unit,
    tokenStore: TokenStore,
) {
    onLoading(true)
    onError(null)
    try {
        val response = ApiClient.inkKey.registerFromPersonnel(request)
        // A missing password throws IllegalStateException, which the catch below turns into
        // onError, so nothing is saved.
        val pwd = response.password ?: error("Нет пароля в ответе")
        val session = Session(
            response.accessToken,
            response.login,
            response.fullName,
            pwd,
        )
        // The session is stored before onSuccess, so the token already exists when the caller
        // reacts to success.
        withContext(Dispatchers.IO) { tokenStore.save(session) }
        onSuccess(session, pwd)
    } catch (e: Exception) {
        onError(ApiClient.errorMessage(e))
    } finally {
        onLoading(false)
    }
}

/**
 * Запрашивает email, на который придёт подтверждение регистрации.
 */
internal suspend fun submitRegistrationEmailPreview(
    request: RegisterFromPersonnelRequest,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSuccess: (String) -> Unit,
) {
    onLoading(true)
    onError(null)
    try {
        val response = ApiClient.inkKey.registrationEmailPreview(request)
        onSuccess(response.email)
    } catch (e: Exception) {
        onError(ApiClient.errorMessage(e))
    } finally {
        onLoading(false)
    }
}

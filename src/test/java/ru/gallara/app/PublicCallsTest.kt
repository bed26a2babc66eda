/*
 * Exercises entry points that the screen-driven tests never call: the register endpoint called
 * directly, the update manager's two intents, the stand-alone hello screen, and the two
 * session-saving functions. Started activities are read back from Robolectric's shadow application
 * rather than actually run. HTTP goes through TestServer, as in the other tests.
 */
package ru.gallara.app

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.gallara.app.data.Session
import ru.gallara.app.data.api.ApiClient
import ru.gallara.app.data.api.AuthResponse
import ru.gallara.app.data.api.RegisterRequest
import ru.gallara.app.ui.TestHelloScreen
import ru.gallara.app.update.AppUpdateManager

/** The public calls that no screen flow reaches. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Cast to Application so that shadowOf returns the shadow that records started activities.
     */
    private val app get() = server.context as Application

    @Test
    fun registerSendsTheFormAndReturnsTheAuthResponse() {
        server.on("api/ink-key/register", body = """{"access_token": "t5", "login": "petrov", "full_name": "Петров Пётр"}""")
        // register is a suspend call, so it runs blocking on the test thread; the body assertion
        // below fixes the snake_case field names that are sent, such as password_confirm and
        // personnel_number.
        val response = runBlocking {
            ApiClient.inkKey.register(RegisterRequest("petrov", "pw123456", "pw123456", "Петров Пётр", "1005"))
        }
        assertEquals(AuthResponse("t5", "petrov", "Петров Пётр"), response)
        assertEquals(
            listOf("""{"login":"petrov","password":"pw123456","password_confirm":"pw123456","full_name":"Петров Пётр","personnel_number":"1005"}"""),
            server.bodies("api/ink-key/register"),
        )
    }

    @Test
    fun installPermissionSettingsOpenForThisPackage() {
        // An activity is needed, so the app is launched first; the settings intent must carry a
        // package: URI for the app's own package.
        AppUpdateManager.openInstallPermissionSettings(launchApp())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:ru.gallara.app", started.dataString)
    }

    @Test
    fun restartStartsTheLaunchIntentInANewTask() {
        AppUpdateManager.restartApp(app)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with the two flags checks that both are set, while allowing any other flags the
        // launch intent carries.
        assertEquals(flags, started.flags and flags)
    }

    @Test
    fun testHelloScreenOpensTheWorkerAddressAndCallsBackOnLogout() {
        var loggedOut = false
        // Replaces MainActivity's content with the hello screen alone, so the logout callback can
        // be observed through a local flag.
        launchApp().setContent { TestHelloScreen(onLogout = { loggedOut = true }) }
        compose.onNodeWithText(text(R.string.test_system_button)).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://worker-host.example/worker", started.dataString)
        compose.onNodeWithText(text(R.string.logout_button)).performClick()
        assertTrue(loggedOut)
    }

    @Test
    fun saveSessionAndSaveUpdatedSessionWriteTheStore() {
        val session = Session("t1", "ivanov", "Иванов Иван", "pw")
        runBlocking { saveSession(server.store, session) }
        assertEquals(session, server.storedSession())
        // saveUpdatedSession overwrites what is stored: afterwards the store returns the copy with
        // the new password.
        runBlocking { saveUpdatedSession(server.store, session.copy(password = "pw2")) }
        assertEquals(session.copy(password = "pw2"), server.storedSession())
    }
}

/*
 * Drives the real MainActivity against TestServer to check login and logout end to end. Each test
 * sets its routes first, launches the app, types into fields found by their visible labels, and
 * waits for texts. Afterwards it checks the request bodies the server recorded and the session
 * left in the token store.
 */
package ru.gallara.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gallara.app.data.Session

/** Login and logout, from MainActivity against the test's server. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun login(login: String, password: String) {
        launchApp()
        compose.awaitText(text(R.string.login_button))
        compose.onNodeWithText("Логин").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText(text(R.string.login_button)).performClick()
    }

    @Test
    fun loginSavesTheSessionAndGreetsTheFullName() {
        server.on("api/ink-key/login", body = """{"access_token": "t1", "login": "ivanov", "full_name": "Иванов Иван"}""")
        login("ivanov", "secret1")
        compose.awaitText(text(R.string.home_greeting, "Иванов Иван"))
        assertEquals(listOf("""{"login":"ivanov","password":"secret1"}"""), server.bodies("api/ink-key/login"))
        assertEquals(Session("t1", "ivanov", "Иванов Иван", "secret1"), server.storedSession())
    }

    @Test
    fun blankFieldsAskForLoginAndPasswordAndSendNothing() {
        // Whitespace-only login and password count as blank: the screen shows its prompt, and no
        // login request reaches the server.
        login(" ", " ")
        compose.onNodeWithText("Введите логин и пароль").assertExists()
        assertTrue(server.bodies("api/ink-key/login").isEmpty())
    }

    @Test
    fun serverErrorsShowTheDetailOrTheTextForTheCode() {
        server.on("api/ink-key/login", 401, "")
        login("ivanov", "wrong")
        compose.awaitText("Неверный логин или пароль")
        // Re-routing and clicking again on the same screen shows that a non-empty detail replaces
        // the fixed 401 text.
        server.on("api/ink-key/login", 403, """{"detail": "Учётная запись заблокирована"}""")
        compose.onNodeWithText(text(R.string.login_button)).performClick()
        compose.awaitText("Учётная запись заблокирована")
        assertNull(server.storedSession())
    }

    @Test
    fun logoutClearsTheStoreAndShowsTheLoginScreen() {
        // A seeded session plus an accepted me check opens the main screen, which is where the
        // logout button is.
        server.seed(Session("tok", "ivanov", "Иванов Иван", "pw"))
        server.on("api/ink-key/me", body = meJson("ivanov", "Иванов Иван"))
        launchApp()
        compose.awaitText(text(R.string.logout_button))
        compose.onNodeWithText(text(R.string.logout_button)).performClick()
        compose.awaitText(text(R.string.login_button))
        assertNull(server.storedSession())
    }
}

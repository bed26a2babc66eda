/*
 * Checks what start-up shows for different server replies: whether registration is offered,
 * whether the update button carries a badge, and whether a stored session goes straight to the
 * main menu. start sets the config and update routes, launches the app, and waits for the brand
 * name, so each assertion runs after the first screen is drawn. The me route decides what happens
 * to a seeded session.
 */
package ru.gallara.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gallara.app.data.Session

/** Start-up through Bootstrap, from MainActivity against the test's server. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * versionCode defaults to 37, which these tests treat as not newer than the installed app,
     * while 38 is newer and shows the badge.
     */
    private fun start(config: Int = 200, registration: Boolean = true, update: Int = 200, versionCode: Int = 37) {
        server.on("api/public/ink-key-config", config, """{"registration_enabled": $registration}""")
        server.on("api/public/ink-key-app-update", update, updateJson(versionCode))
        launchApp()
        compose.awaitText(text(R.string.login_brand))
    }

    private fun assertRegistration(shown: Boolean) =
        compose.onNodeWithText("Регистрация").run { if (shown) assertExists() else assertDoesNotExist() }

    /**
     * The badge is matched as one merged node that carries both the update label and an
     * exclamation mark.
     */
    private fun assertUpdateBadge(shown: Boolean) =
        compose.onNode(hasText(text(R.string.update_app_button)) and hasText("!"))
            .run { if (shown) assertExists() else assertDoesNotExist() }

    @Test
    fun showsTheLoginScreenWithRegistrationAndTheUpdateBadge() {
        start(versionCode = 38)
        compose.onNodeWithText(text(R.string.login_button)).assertExists()
        assertRegistration(shown = true)
        assertUpdateBadge(shown = true)
    }

    @Test
    fun registrationDisabledAndNoNewerVersionHideButtonAndBadge() {
        start(registration = false, versionCode = 37)
        assertRegistration(shown = false)
        assertUpdateBadge(shown = false)
    }

    @Test
    fun failedConfigAndUpdateRequestsLeaveRegistrationShownAndNoBadge() {
        // A 500 on the config call still leaves registration visible, so only an explicit false
        // hides it.
        start(config = 500, update = 500)
        assertRegistration(shown = true)
        assertUpdateBadge(shown = false)
    }

    @Test
    fun storedSessionThatTheServerAcceptsOpensTheMainMenuWithItsName() {
        server.seed(Session("tok", "old", "Старое Имя", "pw"))
        server.on("api/ink-key/me", body = meJson("ivanov", "Иванов Иван"))
        start()
        compose.onNodeWithText(text(R.string.home_greeting, "Иванов Иван")).assertExists()
        // The me check sends the stored token as a Bearer header.
        assertEquals("Bearer tok", server.calls.first { it.path == "api/ink-key/me" }.authorization)
        // Login and full name are refreshed from the me reply, while the token and password are
        // kept.
        assertEquals(Session("tok", "ivanov", "Иванов Иван", "pw"), server.storedSession())
    }

    @Test
    fun storedSessionThatTheServerRefusesIsClearedAndLoginShows() {
        server.seed(Session("tok", "old", "Старое Имя", "pw"))
        server.on("api/ink-key/me", 401, """{"detail": "Требуется вход"}""")
        start()
        compose.onNodeWithText(text(R.string.login_button)).assertExists()
        assertNull(server.storedSession())
    }

    @Test
    fun storedSessionSurvivesAServerFailureOnItsCheck() {
        server.seed(Session("tok", "ivanov", "Иванов Иван", "pw"))
        // A 401 clears the session, but a 500 keeps it, and the menu then greets with the stored
        // name.
        server.on("api/ink-key/me", 500, "")
        start()
        compose.onNodeWithText(text(R.string.home_greeting, "Иванов Иван")).assertExists()
        assertEquals(Session("tok", "ivanov", "Иванов Иван", "pw"), server.storedSession())
    }
}

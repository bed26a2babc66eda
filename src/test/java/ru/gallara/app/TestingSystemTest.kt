/*
 * Robolectric UI tests for the testing-system screen reached from the home menu. Each test seeds a
 * stored session in TestServer, stubs the profile endpoint, launches the app and opens the screen
 * before acting. The tests then check the password-change request, its local length rule and
 * server error, the stored session afterwards, the show-password toggle, the browser link and the
 * way back.
 */
package ru.gallara.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.gallara.app.data.Session

/** The testing-system screen from the main menu, and the password change. */
@RunWith(RobolectricTestRunner::class)
class TestingSystemTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * The token becomes the Bearer header and the last value is the current password sent with a
     * change; tests compare the stored session against this object or a copy of it.
     */
    private val session = Session("tok", "ivanov", "Иванов Иван", "oldpass1")

    private fun openScreen() {
        server.seed(session)
        server.on("api/ink-key/me", body = meJson("ivanov", "Иванов Иван"))
        launchApp()
        // Waiting for the home button first lets the launch and the profile request finish before
        // the click.
        compose.awaitText(text(R.string.test_system_button))
        compose.onNodeWithText(text(R.string.test_system_button)).performClick()
        compose.awaitText(text(R.string.testing_system_title))
    }

    private fun changePassword(newPassword: String) {
        compose.onNodeWithText(text(R.string.testing_system_edit_password)).performTextInput(newPassword)
        compose.onNodeWithText(text(R.string.testing_system_save_password)).performClick()
    }

    @Test
    fun passwordChangeIsSentSavedAndShown() {
        server.on("api/ink-key/password", body = meJson("ivanov", "Иванов Иван"))
        openScreen()
        changePassword("newpass1")
        compose.awaitText(text(R.string.account_password_saved))
        // single fails the test unless exactly one request reached the password path.
        val call = server.calls.single { it.path == "api/ink-key/password" }
        assertEquals("Bearer tok", call.authorization)
        assertEquals(
            """{"current_password":"oldpass1","new_password":"newpass1","new_password_confirm":"newpass1"}""",
            call.body,
        )
        assertEquals(session.copy(password = "newpass1"), server.storedSession())
        compose.onNodeWithText(text(R.string.testing_system_toggle_password)).performClick()
        // The revealed password must appear as plain text, not only inside the editable input that
        // still holds what was typed.
        compose.onNode(hasText("newpass1") and !hasSetTextAction()).assertExists()
    }

    @Test
    fun tooShortPasswordIsNotSentAndServerErrorIsShown() {
        server.on("api/ink-key/password", 400, """{"detail": "Текущий пароль указан неверно"}""")
        openScreen()
        changePassword("abc")
        // Three characters are under the six-character minimum, so only the local error appears.
        compose.onNodeWithText(text(R.string.testing_system_password_too_short, 6)).assertExists()
        assertTrue(server.bodies("api/ink-key/password").isEmpty())
        // performTextInput inserts at the cursor, so the field now holds abcdefgh, eight
        // characters, which passes the minimum and reaches the 400 stub.
        changePassword("defgh")
        compose.awaitText("Текущий пароль указан неверно")
        // A rejected change leaves the stored session, including the old password, untouched.
        assertEquals(session, server.storedSession())
    }

    @Test
    fun showsTheCredentialsOpensTheBrowserAndGoesBack() {
        openScreen()
        compose.onNodeWithText("ivanov").assertExists()
        compose.onNodeWithText("oldpass1").assertDoesNotExist()
        compose.onNodeWithText(text(R.string.testing_system_toggle_password)).performClick()
        compose.onNodeWithText("oldpass1").assertExists()

        compose.onNodeWithText(text(R.string.test_system_button)).performClick()
        val started = shadowOf(server.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://testing-server.example/", started.dataString)

        compose.onNodeWithText(text(R.string.account_back)).performClick()
        compose.awaitText(text(R.string.home_greeting, "Иванов Иван"))
    }
}

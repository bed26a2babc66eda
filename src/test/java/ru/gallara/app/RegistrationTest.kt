/*
 * Walks registration from the login screen through TestServer. The steps are the full-name search,
 * the match question, the personnel-number or phone check with its email preview, the email
 * confirmation, and the success screen. Helpers chain the steps, each waiting for the next
 * screen's title before going on. Tests then compare the recorded request bodies and the stored
 * session. A route must be set before the step that calls it, and it can be replaced mid-test to
 * change the next reply.
 */
package ru.gallara.app

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.gallara.app.data.Session

/** Registration from personnel data, from the login screen's registration button. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Endpoint paths as TestServer records them, without the leading slash.
     */
    private val search = "api/ink-key/personnel/search"
    private val preview = "api/ink-key/register/personnel/email-preview"
    private val register = "api/ink-key/register/from-personnel"
    /**
     * The one candidate returned by every search; its id 2 is the worker_id expected later in the
     * preview and register bodies.
     */
    private val candidate = """{"id": 2, "full_name": "Петрова Анна Сергеевна", "department": "Отдел кадров"}"""

    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    /**
     * Enters through the registration button, then fills the three name fields and confirms; the
     * last name is a parameter so a blank one can be tried.
     */
    private fun searchFullName(lastName: String = "Петрова") {
        compose.onNodeWithText("Регистрация").performClick()
        compose.awaitText(text(R.string.register_fio_hint))
        type(text(R.string.last_name_hint), lastName)
        type(text(R.string.first_name_hint), "Анна")
        type(text(R.string.patronymic_hint), "Сергеевна")
        click(R.string.register_confirm_button)
    }

    /**
     * The config route enables registration so the button exists; the search route must be set
     * before searching, because an unrouted path answers 404.
     */
    private fun toPersonnelScreen() {
        server.on(search, body = """{"candidates": [$candidate]}""")
        server.on("api/public/ink-key-config", body = """{"registration_enabled": true}""")
        launchApp()
        compose.awaitText(text(R.string.login_button))
        searchFullName()
        compose.awaitText(text(R.string.register_match_title))
        click(R.string.register_yes_button)
        compose.awaitText(text(R.string.register_personnel_title))
    }

    /**
     * Types into the labelled field, confirms, and waits for the given title. Passing the current
     * screen's own title makes the wait return at once, as the error test does.
     */
    private fun submit(label: String, value: String, next: Int) {
        type(label, value)
        click(R.string.register_confirm_button)
        compose.awaitText(text(next))
    }

    @Test
    fun personnelNumberPathRegistersAndEntersTheSystem() {
        server.on(preview, body = """{"worker_id": 2, "email": "petrova@example.org"}""")
        server.on(register, body = """{"access_token": "t9", "login": "worker2", "full_name": "Петрова Анна Сергеевна", "password": "Gen12345"}""")
        toPersonnelScreen()
        submit(text(R.string.register_personnel_label), "1002", R.string.register_email_title)
        compose.onNodeWithText("petrova@example.org").assertExists()
        click(R.string.register_yes_button)
        compose.awaitText(text(R.string.register_success_title))
        compose.onNodeWithText("worker2").assertExists()
        compose.onNodeWithText("Gen12345").assertExists()
        click(R.string.register_enter_system)
        compose.awaitText(text(R.string.home_greeting, "Петрова Анна Сергеевна"))

        assertEquals(listOf("""{"last_name":"Петрова","first_name":"Анна","patronymic":"Сергеевна"}"""), server.bodies(search))
        // The personnel number is sent as a string exactly as typed, both to the preview and, with
        // the confirmed email added, to register.
        assertEquals(listOf("""{"worker_id":2,"personnel_number":"1002"}"""), server.bodies(preview))
        assertEquals(listOf("""{"worker_id":2,"personnel_number":"1002","email":"petrova@example.org"}"""), server.bodies(register))
        // The stored session takes its password from the password field of the register reply.
        assertEquals(Session("t9", "worker2", "Петрова Анна Сергеевна", "Gen12345"), server.storedSession())
    }

    @Test
    fun phonePathSendsThePhoneOnlyAndBackReturnsToThePhoneScreen() {
        server.on(preview, body = """{"worker_id": 2, "email": "petrova@example.org"}""")
        server.on(register, body = """{"access_token": "t9", "login": "worker2", "full_name": "Петрова Анна Сергеевна", "password": "Gen12345"}""")
        toPersonnelScreen()
        click(R.string.register_enter_phone)
        compose.awaitText(text(R.string.register_phone_title))
        // The formatted number is sent normalised: only the bare digits form with its plus sign
        // appears among the preview bodies.
        submit(text(R.string.phone_hint), "+7 (900) 222-33-44", R.string.register_email_title)
        // Back from the email screen returns to the phone screen, and submitting again repeats the
        // same preview request.
        click(R.string.back_to_login)
        compose.awaitText(text(R.string.register_phone_title))
        submit(text(R.string.phone_hint), "+79002223344", R.string.register_email_title)
        click(R.string.register_change_email_button)
        // The prefilled email field is found by its current text and cleared before the
        // replacement is typed.
        compose.onNodeWithText("petrova@example.org").performTextClearance()
        type(text(R.string.email_hint), "anna@example.org")
        click(R.string.register_yes_button)
        compose.awaitText(text(R.string.register_success_title))

        // distinct() folds the two identical preview requests, one per submit, into one entry.
        assertEquals(listOf("""{"worker_id":2,"phone":"+79002223344"}"""), server.bodies(preview).distinct())
        assertEquals(listOf("""{"worker_id":2,"phone":"+79002223344","email":"anna@example.org"}"""), server.bodies(register))
    }

    @Test
    fun blankNamesNotYouAndNotFoundEndOnTheirNotices() {
        toPersonnelScreen()
        // From the personnel screen, this back button goes to the match question, not to login.
        click(R.string.back_to_login)
        compose.awaitText(text(R.string.register_match_title))
        click(R.string.register_no_button)
        compose.awaitText(text(R.string.register_not_you_message))
        click(R.string.back_to_login)
        compose.awaitText(text(R.string.login_button))

        server.on(search, body = """{"candidates": []}""")
        // A blank last name is rejected on the device: the error shows, and the search count stays
        // at the single request from the first pass.
        searchFullName(lastName = " ")
        compose.onNodeWithText(text(R.string.register_fio_error)).assertExists()
        assertEquals(1, server.bodies(search).size)
        type(text(R.string.last_name_hint), "Никто")
        click(R.string.register_confirm_button)
        compose.awaitText(text(R.string.register_not_found_message))
    }

    @Test
    fun aStepErrorKeepsItsScreenAndAReplyWithoutPasswordSavesNothing() {
        server.on(preview, 400, """{"detail": "Табельный номер не совпадает"}""")
        toPersonnelScreen()
        // Using the personnel title as the target returns at once, so the detail is awaited
        // separately, and the screen must still be the personnel one.
        submit(text(R.string.register_personnel_label), "9", R.string.register_personnel_title)
        compose.awaitText("Табельный номер не совпадает")
        compose.onNodeWithText(text(R.string.register_personnel_title)).assertExists()

        server.on(preview, body = """{"worker_id": 2, "email": "petrova@example.org"}""")
        // This register reply has no password, which the app treats as a failure: the error stays
        // on the email screen, and nothing is stored.
        server.on(register, body = """{"access_token": "t9", "login": "worker2", "full_name": "Петрова Анна Сергеевна"}""")
        click(R.string.register_confirm_button)
        compose.awaitText(text(R.string.register_email_title))
        click(R.string.register_yes_button)
        compose.awaitText("Нет пароля в ответе")
        compose.onNodeWithText(text(R.string.register_email_title)).assertExists()
        assertNull(server.storedSession())
    }
}

package ru.gallara.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun startsOnTheLoginScreenWithRegistrationAndNoUpdate() {
        server.on("api/public/ink-key-config", body = """{"registration_enabled": true}""")
        server.on(
            "api/public/ink-key-app-update",
            body = """{"version_code": 37, "version_name": "1.6.30", "apk_url": "x", "release_notes": ""}""",
        )
        launchApp()
        compose.awaitText(text(R.string.login_button))
        compose.onNodeWithText("Регистрация").assertExists()
        compose.onNode(hasText(text(R.string.update_app_button)) and hasText("!")).assertDoesNotExist()
    }
}

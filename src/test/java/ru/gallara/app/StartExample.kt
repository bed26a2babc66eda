package ru.gallara.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start, not a test (`mvn test` leaves it out): the host's part only. Launches
 * MainActivity under Robolectric against the server at gallara.api.base.url (the stubs/ stand-in),
 * waits for start-up and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launchApp()
        compose.awaitText(text(R.string.login_brand))
        compose.waitForIdle()
        println("== ${System.getProperty("gallara.api.base.url")} ==")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}

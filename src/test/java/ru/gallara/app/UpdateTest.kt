/*
 * Robolectric UI tests for the in-app update flow on the login screen. start stubs the public
 * update endpoint with a version code, release notes and an APK address on the test server, sets
 * whether the app may request package installs, and launches the app. Each test then drives the
 * update button, the release-notes dialog or the footer. The APK response decides the outcome: a
 * good 4096-byte body must be saved under the files folder and handed to the system installer
 * through the FileProvider. A server error or a short body must show a message and start nothing.
 */
package ru.gallara.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App update and release notes, from the login screen. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Read from the server rule on each use rather than stored once.
     */
    private val app get() = server.context as Application

    private fun start(versionCode: Int, notes: String = "", installAllowed: Boolean = true): Activity {
        server.on("api/public/ink-key-app-update", body = updateJson(versionCode, notes, server.url + "app.apk"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installAllowed)
        // FileProvider keeps the roots of the first test's files folder; each test has its own.
        val roots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (roots.get(null) as HashMap<*, *>).clear()
        val activity = launchApp()
        compose.awaitText(text(R.string.login_button))
        return activity
    }

    /**
     * Serves size zero bytes as the APK with the given status, and returns the response so a test
     * can throttle it.
     */
    private fun apk(size: Int, code: Int = 200) =
        MockResponse().setResponseCode(code).setBody(Buffer().write(ByteArray(size))).also { server.on("app.apk", it) }

    /** The update button, then the update button of the release-notes dialog that it opens. */
    private fun updateFromTheDialog() {
        // The button is matched by both its label and the "!" text, which sets it apart from the
        // dialog's button with the same label.
        compose.onNode(hasText(text(R.string.update_app_button)) and hasText("!")).performClick()
        compose.onNode(hasText(text(R.string.update_app_button)) and hasAnyAncestor(isDialog())).performClick()
    }

    private fun assertInstallerStarted() {
        // The installer closes the activity, so the wait looks for the started intent; fetching
        // nodes lets the app's pending work run meanwhile.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("!")).fetchSemanticsNodes()
            shadowOf(app).peekNextStartedActivity() != null
        }
        val installer = shadowOf(app).nextStartedActivity
        // The install intent must carry a content URI from the app's FileProvider with read
        // permission granted, and the saved file must match the 4096 bytes served.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("ru.gallara.app.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(4096L, File(app.filesDir, "updates/ink-klyuch-update.apk").length())
    }

    @Test
    fun knownUpdateShowsTheNotesThenDownloadsAndStartsTheInstaller() {
        // Sending 1024 bytes per 500 ms of the 4096 keeps the download at its first quarter long
        // enough to read 1.0 KB / 4.0 KB and 25%.
        apk(4096).throttleBody(1024, 500, MILLISECONDS)
        start(versionCode = 38, notes = "Исправлены ошибки")
        compose.onNode(hasText(text(R.string.update_app_button)) and hasText("!")).performClick()
        compose.awaitText("Исправлены ошибки")
        // Version code 38 appears in the dialog title as 1.6.38.
        compose.onNodeWithText(text(R.string.update_notes_title, "1.6.38")).assertExists()
        compose.onNode(hasText(text(R.string.update_app_button)) and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("1.0 KB / 4.0 KB")
        compose.onNodeWithText("Загрузка… 25%").assertExists()
        assertInstallerStarted()
    }

    @Test
    fun noNewerVersionEndsUpToDate() {
        // Version 37 counts as not newer, so the button ends in the up-to-date message and no
        // dialog opens.
        start(versionCode = 37)
        compose.onNodeWithText(text(R.string.update_app_button)).performClick()
        compose.awaitText(text(R.string.update_app_up_to_date, "1.6.30"))
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndTheUpdateRerunsWhenGranted() {
        apk(4096)
        val activity = start(versionCode = 38, installAllowed = false)
        updateFromTheDialog()
        compose.awaitText(text(R.string.update_app_need_permission))
        val request = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", request.action)
        assertEquals("package:ru.gallara.app", request.dataString)

        // Permission is granted before the result arrives, and the result is RESULT_CANCELED, so
        // the rerun is expected whatever that code is.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertInstallerStarted()
    }

    @Test
    fun failedOrTooSmallDownloadShowsTheErrorAndTheButtonWorksAgain() {
        apk(4096, code = 500)
        start(versionCode = 38)
        updateFromTheDialog()
        compose.awaitText("Не удалось скачать APK (500)")
        // A 100-byte body comes with status 200 yet is rejected as damaged, so the file size is
        // checked and not only the status.
        apk(100)
        updateFromTheDialog()
        compose.awaitText("Скачанный файл повреждён")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun footerShowsTheReleaseNotesOfThePublishedVersion() {
        start(versionCode = 37)
        // Clicking the "!" text alone opens the notes of the published version; with empty notes
        // the dialog shows its placeholder text.
        compose.onNodeWithText("!").performClick()
        compose.awaitText(text(R.string.update_notes_title, "1.6.37"))
        compose.onNodeWithText(text(R.string.update_notes_empty)).assertExists()
        compose.onNodeWithText(text(R.string.update_notes_ok)).performClick()
        compose.onNodeWithText(text(R.string.update_notes_title, "1.6.37")).assertDoesNotExist()
    }
}

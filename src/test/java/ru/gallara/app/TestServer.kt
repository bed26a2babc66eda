/*
 * Provides a JUnit rule that runs a MockWebServer on the host and port given by
 * gallara.api.base.url, plus helpers that the UI tests share. Tests register a canned reply per
 * path with on. The dispatcher records every request as a Call and answers from those routes.
 * bodies, storedSession and seed read or write the app's token store, and launchApp, text and
 * awaitText drive the activity and look up strings.
 */
package ru.gallara.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore

/**
 * The test's own HTTP server, listening where ApiClient sends its requests (gallara.api.base.url).
 * A path without a route answers 404. Before each test the token store is emptied.
 */
class TestServer : ExternalResource() {
    data class Call(val path: String, val body: String, val authorization: String?)

    private val server = MockWebServer()
    /**
     * Concurrent collections, because the dispatcher runs on the server's threads while the test
     * thread reads and writes routes and calls.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val calls = CopyOnWriteArrayList<Call>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val store get() = TokenStore(context)
    val url: String get() = server.url("/").toString()

    fun on(path: String, code: Int = 200, body: String = "{}") =
        on(path, MockResponse().setResponseCode(code).setBody(body))

    fun on(path: String, response: MockResponse) {
        /**
         * A later on for the same path replaces the earlier reply, and the same MockResponse
         * answers every matching request.
         */
        routes[path] = response
    }

    fun bodies(path: String) = calls.filter { it.path == path }.map { it.body }

    fun storedSession(): Session? = runBlocking { store.currentSession() }

    fun seed(session: Session) = runBlocking { store.save(session) }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Paths are keyed without the leading slash and keep any query string, so a route
                // must match the requested path exactly.
                val path = request.path!!.removePrefix("/")
                calls += Call(path, request.body.readUtf8(), request.getHeader("Authorization"))
                return routes[path] ?: MockResponse().setResponseCode(404)
            }
        }
        val base = URI(System.getProperty("gallara.api.base.url"))
        // Binds to the exact host and port in the property, so the app's client reaches this
        // server without any change to its base URL.
        server.start(InetAddress.getByName(base.host), base.port)
        runBlocking { store.clear() }
    }

    override fun after() = server.shutdown()
}

fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

fun meJson(login: String, fullName: String) = """{"id": 1, "login": "$login", "full_name": "$fullName"}"""

fun updateJson(versionCode: Int, notes: String = "", apkUrl: String = "x") =
    """{"version_code": $versionCode, "version_name": "1.6.$versionCode", "apk_url": "$apkUrl", "release_notes": "$notes"}"""

fun launchApp(): MainActivity {
    var activity: MainActivity? = null
    ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    // onActivity runs synchronously once launch returns, so the activity is set by the time it is
    // returned.
    return activity!!
}

/** Waits until a node with this text (merged semantics) is shown. */
fun ComposeTestRule.awaitText(value: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

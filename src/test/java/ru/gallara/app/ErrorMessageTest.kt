/*
 * Pins down how ApiClient.errorMessage turns a failure into text. A non-empty detail in the JSON
 * body wins. Otherwise the HTTP code picks a fixed text, or a generic server text that includes
 * the code. Non-HTTP errors show their own message, or a no-connection text when the message is
 * null.
 */
package ru.gallara.app

import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import ru.gallara.app.data.api.ApiClient

/** ApiClient.errorMessage: the text that every screen shows for a failed call. */
@RunWith(RobolectricTestRunner::class)
class ErrorMessageTest {
    /**
     * Builds the Retrofit HttpException that a failed call would produce, with the given status
     * and raw body.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test
    fun detailOfTheErrorBodyWinsOverTheCode() {
        assertEquals("Логин уже занят", ApiClient.errorMessage(http(401, """{"detail": "Логин уже занят"}""")))
    }

    @Test
    fun withoutADetailTheCodeChoosesTheText() {
        assertEquals("Неверный логин или пароль", ApiClient.errorMessage(http(401, "")))
        assertEquals("Проверьте введённые данные", ApiClient.errorMessage(http(400, """{"detail": ""}""")))
        assertEquals("Ошибка сервера (502)", ApiClient.errorMessage(http(502, "<html>Bad gateway</html>")))
    }

    @Test
    fun otherErrorsShowTheirMessageOrTheNoConnectionText() {
        assertEquals("connect timed out", ApiClient.errorMessage(IOException("connect timed out")))
        assertEquals("Нет связи с сервером", ApiClient.errorMessage(IOException()))
    }
}

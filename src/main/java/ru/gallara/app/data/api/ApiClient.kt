package ru.gallara.app.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.gallara.app.BuildConfig

/**
 * Общая фабрика сетевых клиентов приложения. Один [OkHttpClient] шарится всеми
 * Retrofit-инстансами.
 */
object ApiClient {

    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Клиент ink-api. */
    // Адрес сервера: системное свойство gallara.api.base.url (читается один раз), иначе BuildConfig.
    val inkKey: InkKeyApi = Retrofit.Builder()
        .baseUrl((System.getProperty("gallara.api.base.url") ?: BuildConfig.API_BASE_URL).ensureTrailingSlash())
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(InkKeyApi::class.java)

    /** Retrofit требует, чтобы базовый URL заканчивался на `/`. */
    private fun String.ensureTrailingSlash() = if (endsWith("/")) this else "$this/"

    /**
     * Достаёт понятное сообщение об ошибке из ответа API: `detail` из тела ошибки либо
     * общую подсказку по HTTP-коду / сетевой проблеме.
     */
    fun errorMessage(throwable: Throwable): String = when (throwable) {
        is HttpException -> {
            val body = throwable.response()?.errorBody()?.string()
            val detail = body?.takeIf { it.isNotBlank() }?.let {
                try {
                    moshi.adapter(ApiErrorDetail::class.java).fromJson(it)?.detail
                } catch (e: Exception) {
                    null
                }
            }
            when {
                !detail.isNullOrBlank() -> detail
                throwable.code() == 401 -> "Неверный логин или пароль"
                throwable.code() == 400 -> "Проверьте введённые данные"
                else -> "Ошибка сервера (${throwable.code()})"
            }
        }
        else -> throwable.message ?: "Нет связи с сервером"
    }
}

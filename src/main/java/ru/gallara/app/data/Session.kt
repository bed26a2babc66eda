package ru.gallara.app.data

/**
 * Данные текущей сессии. `accessToken` хранится "как есть", без префикса `Bearer `.
 */
data class Session(
    val accessToken: String,
    val login: String,
    val fullName: String,
    val password: String,
) {
    val bearer: String
        get() = "Bearer $accessToken"
}

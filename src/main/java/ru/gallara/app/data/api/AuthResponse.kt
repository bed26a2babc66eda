/*
 * Returned by login and both registration calls; Moshi maps the snake_case keys to properties.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class AuthResponse(
    @Json(name = "access_token") val accessToken: String,
    val login: String,
    @Json(name = "full_name") val fullName: String,
    val password: String? = null,
)

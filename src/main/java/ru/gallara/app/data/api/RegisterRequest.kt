/*
 * Moshi-serialized registration body; all five fields are required, and @Json maps three of them
 * to snake_case keys.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class RegisterRequest(
    val login: String,
    val password: String,
    @param:Json(name = "password_confirm") val passwordConfirm: String,
    @param:Json(name = "full_name") val fullName: String,
    @param:Json(name = "personnel_number") val personnelNumber: String
)

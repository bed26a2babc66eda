/*
 * Body for changePassword: the current password plus the new one twice, sent under snake_case
 * keys.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class PasswordChangeRequest(
    @Json(name = "current_password") val currentPassword: String,
    @Json(name = "new_password") val newPassword: String,
    @Json(name = "new_password_confirm") val newPasswordConfirm: String,
)

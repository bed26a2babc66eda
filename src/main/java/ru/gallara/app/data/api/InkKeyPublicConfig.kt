/*
 * Public settings; registration is treated as disabled when the server omits the flag.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class InkKeyPublicConfig(
    @Json(name = "registration_enabled") val registrationEnabled: Boolean = false,
)

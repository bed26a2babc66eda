/*
 * Moshi-parsed response pairing a worker_id-keyed worker id with an email.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class RegistrationEmailPreviewResponse(
    @param:Json(name = "worker_id") val workerId: Int,
    val email: String
)

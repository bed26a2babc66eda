/*
 * Moshi-serialized request body for an existing worker identified by id; personnel number, phone
 * and email default to null, so callers may omit them.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class RegisterFromPersonnelRequest(
    @param:Json(name = "worker_id") val workerId: Int,
    @param:Json(name = "personnel_number") val personnelNumber: String? = null,
    val phone: String? = null,
    val email: String? = null
)

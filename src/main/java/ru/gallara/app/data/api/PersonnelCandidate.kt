/*
 * One match from a personnel search; position and personnel number default to empty when absent.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class PersonnelCandidate(
    val id: Int,
    @Json(name = "full_name") val fullName: String,
    val department: String,
    val position: String = "",
    @Json(name = "personnel_number") val personnelNumber: String = "",
)

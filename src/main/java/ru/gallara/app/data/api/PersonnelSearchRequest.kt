/*
 * Name query for searchPersonnel; the patronymic defaults to empty.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class PersonnelSearchRequest(
    @Json(name = "last_name") val lastName: String,
    @Json(name = "first_name") val firstName: String,
    val patronymic: String = "",
)

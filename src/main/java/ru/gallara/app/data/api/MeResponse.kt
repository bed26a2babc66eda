/*
 * Profile returned by me and changePassword; the personnel number and site-account flag fall back
 * to empty and false when absent.
 */
package ru.gallara.app.data.api

import com.squareup.moshi.Json

data class MeResponse(
    val id: Int,
    val login: String,
    @Json(name = "full_name") val fullName: String,
    @Json(name = "personnel_number") val personnelNumber: String = "",
    @Json(name = "has_site_account") val hasSiteAccount: Boolean = false,
)

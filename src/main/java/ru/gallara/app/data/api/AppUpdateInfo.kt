package ru.gallara.app.data.api

import com.squareup.moshi.Json

/**
 * Метаданные опубликованной версии приложения и ссылка на APK.
 * Поля с подчёркиваниями мапятся на стиль JSON (`version_code` ↔ `versionCode`).
 */
data class AppUpdateInfo(
    @Json(name = "version_code") val versionCode: Int,
    @Json(name = "version_name") val versionName: String,
    @Json(name = "apk_url") val apkUrl: String,
    @Json(name = "release_notes") val releaseNotes: String = "",
)

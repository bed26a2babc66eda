package ru.gallara.app.data.api

/** Тело ошибки API: `{ "detail": "..." }`. */
data class ApiErrorDetail(val detail: String? = null)

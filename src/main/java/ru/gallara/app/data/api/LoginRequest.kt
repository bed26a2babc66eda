/*
 * JSON body of the login call; its keys equal the property names.
 */
package ru.gallara.app.data.api

data class LoginRequest(
    val login: String,
    val password: String,
)

/*
 * Persists a Session's four string fields in a process-wide Preferences DataStore and exposes them
 * as a flow that emits null whenever the token is missing or blank. save writes all four keys in
 * one edit, clear removes them in one edit, and currentSession takes a single snapshot from the
 * same flow.
 */
package ru.gallara.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Общий (один на процесс) инстанс DataStore.
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "spvt_auth")

/**
 * Сохраняет токен вместе с логином/ФИО/паролем.
 */
class TokenStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("access_token")
    private val fullNameKey = stringPreferencesKey("full_name")
    private val loginKey = stringPreferencesKey("login")
    private val passwordKey = stringPreferencesKey("password")

    /** `null` — пользователь не авторизован. */
    val sessionFlow: Flow<Session?> = context.dataStore.data.map { prefs ->
        val token = prefs[tokenKey]
        // A blank token counts as signed out even if other keys remain; a missing login, name or
        // password becomes an empty string.
        if (token.isNullOrBlank()) null
        else Session(
            accessToken = token,
            login = prefs[loginKey].orEmpty(),
            fullName = prefs[fullNameKey].orEmpty(),
            password = prefs[passwordKey].orEmpty(),
        )
    }

    // first() returns the current stored value and stops collecting.
    suspend fun currentSession(): Session? = sessionFlow.first()

    suspend fun save(auth: Session) {
        // One edit transaction, so the flow never emits a new token alongside an old login.
        context.dataStore.edit { prefs ->
            prefs[tokenKey] = auth.accessToken
            prefs[loginKey] = auth.login
            prefs[fullNameKey] = auth.fullName
            prefs[passwordKey] = auth.password
        }
    }

    suspend fun clear() {
        context.dataStore.edit { prefs ->
            prefs.remove(tokenKey)
            prefs.remove(loginKey)
            prefs.remove(fullNameKey)
            prefs.remove(passwordKey)
        }
    }
}

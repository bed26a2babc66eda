/*
 * Persists an updated session by handing it to the token store.
 */
package ru.gallara.app

import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore

internal suspend fun saveUpdatedSession(tokenStore: TokenStore, updated: Session) {
    tokenStore.save(updated)
}

/*
 * Suspending wrapper that writes a session to the given TokenStore.
 */
package ru.gallara.app

import ru.gallara.app.data.Session
import ru.gallara.app.data.TokenStore

suspend fun saveSession(store: TokenStore, auth: Session) {
	store.save(auth)
}

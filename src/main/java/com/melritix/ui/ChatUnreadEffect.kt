/*
 * Suspending counterpart of ChatRoute's effect, passing the same chat, message and request keys.
 */
package com.melritix.ui

import com.melritix.data.LocalDataStore

internal class ChatUnreadEffect(private val dataStore: LocalDataStore) {
  suspend operator fun invoke() {
    dataStore.markNotificationsRead("chat", "message", "request")
  }
}

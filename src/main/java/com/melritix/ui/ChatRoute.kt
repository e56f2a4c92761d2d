/*
 * Invoke reads the optional userId argument, calls markNotificationsRead once when the route
 * enters composition, and renders ChatScreen with callbacks that write shared MutableState. Each
 * click handler sets chatReturnPeerId before calling navigate, and isConversationOpen follows
 * whatever ChatScreen reports.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.ChatScreen

/**
 * Chat destination for "chat" and "chat/{userId}"; before leaving for a profile or gift catalog it
 * stores the peer id in chatReturnPeerId.
 */
internal class ChatRoute(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
  private val chatReturnPeerId: MutableState<String?>,
  private val isConversationOpen: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Null on plain "chat" or when there are no arguments; "chat/42" yields "42".
    val peerId = entry.arguments?.getString("userId")
    // The Unit key makes this run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
      dataStore.markNotificationsRead("chat", "message", "request")
    }
    // A click on peer "42" stores "42" and then opens "profile/42" or "giftCatalog/42"; the
    // remembered lambda stays the same instance across recompositions.
    ChatScreen(
      padding = padding,
      peerUserId = peerId,
      onProfileClick = {
        chatReturnPeerId.value = it
        navController.navigate("profile/$it")
      },
      onMeetClick = {
        chatReturnPeerId.value = it
        navController.navigate("giftCatalog/$it")
      },
      onConversationOpenChange = remember { { open: Boolean -> isConversationOpen.value = open } },
    )
  }
}

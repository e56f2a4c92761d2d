package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.ChatScreen

/**
 * Chat destination; before leaving for a profile or gift catalog it stores the peer id in
 * chatReturnPeerIdState.
 */
internal class ChatRoute(
    private val padding: PaddingValues,
    private val dataStore: LocalDataStore,
    private val navController: NavHostController,
    private val chatReturnPeerIdState: MutableState<String?>,
    private val isConversationOpenState: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Render(backStackEntry: NavBackStackEntry) {
        // Null when the route has no "userId" argument; ChatScreen gets it unchanged.
        val peerId = backStackEntry.arguments?.getString("userId")
        // Keyed on Unit, so messages are marked read once when this entry enters composition, not
        // on each recomposition.
        LaunchedEffect(Unit) {
            dataStore.markAllMessagesRead()
        }
        ChatScreen(
            padding = padding,
            peerUserId = peerId,
            onOpenProfile = { peerUserId ->
                chatReturnPeerIdState.value = peerUserId
                navController.navigate("profile/$peerUserId")
            },
            onOpenGiftCatalog = { peerUserId ->
                chatReturnPeerIdState.value = peerUserId
                navController.navigate("giftCatalog/$peerUserId")
            },
            onConversationOpenChanged = { open ->
                isConversationOpenState.value = open
            },
        )
    }
}

/*
 * Shows a profile screen as a navigation destination. The route object holds the padding, the
 * shared-transition scope, the observed user and settings, and the nav controller. Render reads
 * the back-stack entry's userId argument and configures ProfileScreen with it. Because the State
 * values are read inside Render, the screen recomposes when they change.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.NotificationSettings
import com.melritix.data.User
import com.melritix.ui.screens.ProfileScreen

@OptIn(ExperimentalSharedTransitionApi::class)
internal class ProfileRoute(
    private val padding: PaddingValues,
    private val sharedTransitionScope: SharedTransitionScope,
    private val currentUser: State<User?>,
    private val notificationSettings: State<NotificationSettings>,
    private val navController: NavHostController,
    private val chatReturnPeerIdState: MutableState<String?>,
) {
    @Composable
    fun AnimatedContentScope.Render(backStackEntry: NavBackStackEntry) {
        val userId = backStackEntry.arguments?.getString("userId")
        val user = currentUser.value
        // Null-safe comparison. With no userId argument and no current user, null == null makes
        // isOwn true. With userId "7", it is true only when the user's id is also "7".
        val isOwn = userId == user?.id
        ProfileScreen(
            padding = padding,
            isOwnProfile = isOwn,
            userId = userId,
            tipsEnabled = notificationSettings.value.tipsEnabled,
            onOpenGiftCatalog = { id ->
                if (chatReturnPeerIdState.value == id) {
                    // Builds the route from the profile id, so id "42" navigates to
                    // "giftCatalog/42".
                    navController.navigate("giftCatalog/$id")
                } else {
                    navController.navigate("giftCatalog/$id")
                }
            },
            onBack = { navController.popBackStack() },
            sharedTransitionScope = sharedTransitionScope,
            animatedContentScope = this,
        )
    }
}

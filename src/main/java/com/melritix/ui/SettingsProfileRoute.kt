/*
 * Shows the settings version of the profile screen, always as the user's own profile, with tips
 * taken from the observed notification settings. On entry it marks notifications read in the local
 * data store. The privacy action navigates through the nav controller.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.data.NotificationSettings
import com.melritix.ui.screens.ProfileScreen

@OptIn(ExperimentalSharedTransitionApi::class)
internal class SettingsProfileRoute(
    private val padding: PaddingValues,
    private val dataStore: LocalDataStore,
    private val notificationSettings: State<NotificationSettings>,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Render(backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, the effect runs once each time this destination enters composition, not
        // on every recomposition. It is cancelled if the destination leaves composition first.
        LaunchedEffect(Unit) {
            dataStore.markNotificationsRead("guest")
        }
        ProfileScreen(
            padding = padding,
            isOwnProfile = true,
            tipsEnabled = notificationSettings.value.tipsEnabled,
            onOpenPrivacy = { navController.navigate("privacy") { launchSingleTop = true } },
        )
    }
}

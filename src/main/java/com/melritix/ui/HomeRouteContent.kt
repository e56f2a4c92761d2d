/*
 * Wires the Home route to HomeScreen. It passes the tips setting, opens the drawer from a
 * coroutine and navigates to a tapped user's profile.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.data.NotificationSettings
import com.melritix.ui.screens.HomeScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is required because the class takes a SharedTransitionScope, which is an experimental
 * Compose API.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal class HomeRouteContent(
  private val padding: PaddingValues,
  private val sharedTransitionScope: SharedTransitionScope,
  private val notificationSettings: State<NotificationSettings>,
  private val scope: CoroutineScope,
  private val drawerState: DrawerState,
  private val navController: NavHostController,
  private val dataStore: LocalDataStore,
) {
  /**
   * tipsEnabled is read from State during composition, so toggling the setting recomposes this
   * screen; drawerState.open() suspends, which is why it runs in the supplied scope rather than in
   * the click itself.
   */
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A tap on a nearby person opens their profile, e.g. "profile/42".
    HomeScreen(
      padding = padding,
      tipsEnabled = notificationSettings.value.tipsEnabled,
      onOpenDrawer = { scope.launch { drawerState.open() } },
      onUserClick = { navController.navigate("profile/$it") },
    )
  }
}

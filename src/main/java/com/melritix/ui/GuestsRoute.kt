/*
 * Renders GuestsScreen with the shared padding and dataStore, calls markNotificationsRead with the
 * "guest" key once per entry into composition, and maps a tapped user to its profile route.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.GuestsScreen

internal class GuestsRoute(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LaunchedEffect(Unit) { dataStore.markNotificationsRead("guest") }
    // A tapped user id "7" becomes the route "profile/7".
    GuestsScreen(
      padding = padding,
      dataStore = dataStore,
      onUserClick = { navController.navigate("profile/$it") },
    )
  }
}

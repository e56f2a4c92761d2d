/*
 * Renders the blocked-users route: it refreshes blocks from the server on entry and opens the
 * profile of a tapped user.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.BlockedUsersScreen

internal class BlockedRouteContent(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The list is fetched once per visit; failures keep what the store already holds.
    LaunchedEffect(Unit) { dataStore.refreshBlocksFromServer() }
    // A tapped user id such as 7 navigates to profile/7, pushed on top of this screen.
    BlockedUsersScreen(
      padding = padding,
      dataStore = dataStore,
      onOpenProfile = { navController.navigate("profile/$it") },
    )
  }
}

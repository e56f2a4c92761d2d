/*
 * Binds the gift catalogue route to GiftsScreen, reading the recipient from the back-stack
 * arguments and wiring its callbacks to navigation.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.GiftsScreen

/**
 * Gift catalogue for the route's "userId"; after a send the user returns to where it was opened.
 */
internal class GiftCatalogRouteContent(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
  private val chatReturnPeerId: MutableState<String?>,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing argument yields an empty recipient id rather than null.
    val userId = entry.arguments?.getString("userId").orEmpty()
    // launchSingleTop keeps repeated top-up taps from stacking topup screens; sending and back
    // both pop this screen.
    GiftsScreen(
      padding = padding,
      recipientUserId = userId,
      dataStore = dataStore,
      onGiftSent = { navController.popBackStack() },
      onBack = { navController.popBackStack() },
      onTopUp = { navController.navigate("topup") { launchSingleTop = true } },
    )
  }
}

/*
 * Shows ReceivedGiftsScreen in Collection mode and turns a sender click into navigation to that
 * sender's profile route.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.GiftDisplayMode
import com.melritix.ui.screens.ReceivedGiftsScreen

internal class CollectionGiftsRoute(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Unlike the DailyPeople route, no markNotificationsRead call runs here; sender id "7"
    // navigates to "profile/7".
    ReceivedGiftsScreen(
      padding = padding,
      dataStore = dataStore,
      displayMode = GiftDisplayMode.Collection,
      onSenderClick = { navController.navigate("profile/$it") },
    )
  }
}

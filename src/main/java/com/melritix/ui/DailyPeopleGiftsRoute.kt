/*
 * Shows ReceivedGiftsScreen in DailyPeople mode alongside a one-time markNotificationsRead call
 * with the "gift" key, and maps sender clicks to profile routes.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.GiftDisplayMode
import com.melritix.ui.screens.ReceivedGiftsScreen

internal class DailyPeopleGiftsRoute(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The Unit key limits this to one call per entry into composition; recompositions of the
    // screen do not repeat it.
    LaunchedEffect(Unit) { dataStore.markNotificationsRead("gift") }
    // Sender id "7" opens "profile/7".
    ReceivedGiftsScreen(
      padding = padding,
      dataStore = dataStore,
      displayMode = GiftDisplayMode.DailyPeople,
      onSenderClick = { navController.navigate("profile/$it") },
    )
  }
}

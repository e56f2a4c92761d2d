/*
 * Renders MeetingsScreen, calls markNotificationsRead with the "meeting" key once per entry into
 * composition, and turns its two callbacks into routes built from the same id.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.MeetingsScreen

internal class MeetingsRoute(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    LaunchedEffect(Unit) { dataStore.markNotificationsRead("meeting") }
    // For id "7", a profile click opens "profile/7" and a meet click opens "giftCatalog/7"; unlike
    // ChatRoute, no return peer id is stored first.
    MeetingsScreen(
      padding = padding,
      dataStore = dataStore,
      onProfileClick = { navController.navigate("profile/$it") },
      onMeetClick = { navController.navigate("giftCatalog/$it") },
    )
  }
}

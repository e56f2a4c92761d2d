/*
 * Shows NotificationsScreen for its route with the scaffold padding and the shared data store;
 * route arguments are not read.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.NotificationsScreen

internal class NotificationsRouteContent(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    NotificationsScreen(padding = padding, dataStore = dataStore)
  }
}

/*
 * Route content for the top-up destination: each invocation shows TopUpScreen with the padding and
 * LocalDataStore given at construction, while the animation scope and back-stack entry go unused.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.melritix.data.LocalDataStore
import com.melritix.ui.screens.TopUpScreen

internal class TopUpRouteContent(
  private val padding: PaddingValues,
  private val dataStore: LocalDataStore,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    TopUpScreen(padding = padding, dataStore = dataStore)
  }
}

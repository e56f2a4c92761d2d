/*
 * Opens the PIN settings screen for the signed-in user and pops back to the previous screen once a
 * PIN is saved.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melritix.core.privacy.PinLockManager
import com.melritix.data.User
import com.melritix.ui.screens.PinPrivacyScreen

internal class PrivacyRouteContent(
  private val currentUser: State<User?>,
  private val padding: PaddingValues,
  private val pinManager: PinLockManager,
  private val navController: NavHostController,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Without a signed-in user there is no PIN to manage, so nothing is shown.
    val userId = currentUser.value?.id ?: return
    // The user id is read from State during composition, so when the user becomes null this route
    // recomposes to nothing.
    PinPrivacyScreen(
      padding = padding,
      userId = userId,
      manager = pinManager,
      onSaved = { navController.popBackStack() },
    )
  }
}

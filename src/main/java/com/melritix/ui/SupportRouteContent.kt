/*
 * Route content for the support destination: each invocation shows SupportScreen with the stored
 * scaffold padding and ignores the scope and back-stack entry.
 */
package com.melritix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.melritix.ui.screens.SupportScreen

internal class SupportRouteContent(
  private val padding: PaddingValues,
) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    SupportScreen(padding = padding)
  }
}

/*
 * Supplies a reusable composable lambda that draws the Material info icon, tinted signal violet,
 * with no accessibility description.
 */
package com.melritix.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.melritix.ui.theme.ShyColors

internal val infoIcon: @Composable () -> Unit = { Icon(Icons.Default.Info, null, tint = ShyColors.signalViolet) }

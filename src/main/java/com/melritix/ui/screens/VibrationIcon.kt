/*
 * Supplies a reusable composable lambda that draws the Material vibration icon in signal violet,
 * marked decorative with no content description.
 */
package com.melritix.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.melritix.ui.theme.ShyColors

internal val vibrationIcon: @Composable () -> Unit = { Icon(Icons.Default.Vibration, null, tint = ShyColors.signalViolet) }

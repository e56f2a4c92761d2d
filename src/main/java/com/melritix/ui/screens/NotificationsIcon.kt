/*
 * Supplies a reusable composable lambda that draws the Material notifications bell in signal
 * violet, with no content description for accessibility.
 */
package com.melritix.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.melritix.ui.theme.ShyColors

internal val notificationsIcon: @Composable () -> Unit = { Icon(Icons.Default.Notifications, null, tint = ShyColors.signalViolet) }

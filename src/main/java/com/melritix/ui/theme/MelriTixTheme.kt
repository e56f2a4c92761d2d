/*
 * Applies the app's light Material 3 theme, mapping ShyColors onto the colour scheme roles so that
 * Material components read them through MaterialTheme.
 */
package com.melritix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun MelriTixTheme(content: @Composable () -> Unit) {
    // Roles not listed here keep lightColorScheme's defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ShyColors.signalViolet,
            onPrimary = ShyColors.warmWhite,
            secondary = ShyColors.warmCoral,
            onSecondary = ShyColors.warmWhite,
            background = ShyColors.canvas,
            onBackground = ShyColors.ink,
            surface = ShyColors.surface,
            onSurface = ShyColors.ink,
            surfaceVariant = ShyColors.surfaceSoft,
            onSurfaceVariant = ShyColors.inkMuted,
            outline = ShyColors.border,
            error = ShyColors.error,
            errorContainer = ShyColors.errorSoft,
        ),
        content = content,
    )
}

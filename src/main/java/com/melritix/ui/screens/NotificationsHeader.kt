/*
 * Defines a header block for the notifications screen: a peach bell icon above a two-line bold
 * headline and a dimmer subtitle, spaced 8 dp apart and aligned to the start edge.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melritix.ui.theme.ShyColors

internal val notificationsHeader: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Icon(Icons.Default.Notifications, null, tint = ShyColors.pulsePeach)
        // The embedded newline splits the headline into two lines, which read roughly "Quiet — not
        // important yet."
        Text(
            "Тихо —\nпока не важно.",
            color = ShyColors.warmWhite,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineLarge,
        )
        // Alpha 0.62 fades the warm white so the subtitle sits visually below the headline.
        Text(
            "Новые события могут быть заметными, но не должны забирать ваш день.",
            color = ShyColors.warmWhite.copy(alpha = 0.62f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

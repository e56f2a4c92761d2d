/*
 * Holds composable lambdas that take a ColumnScope receiver, so callers must invoke them inside a
 * Column or a similar scope and can place them as ready slots on the meetings screen. One lambda
 * hands off to a separate fallback card composable. The other draws a centered placeholder column
 * with an icon, a bold title and a muted explanation for when no meetings exist.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melritix.ui.theme.ShyColors

/**
 * Content blocks of the meetings screen: the Android fallback card and the empty state.
 */
object MeetingsScreenContent {
    internal val androidFallbackCard: @Composable ColumnScope.() -> Unit = { AndroidFallbackMeetingsCard() }

    internal val emptyMeetings: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and read only the two texts below.
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = ShyColors.signalViolet,
            )
            Spacer(Modifier.height(10.dp))
            // The title reads "No meetings yet", and the body says meetings will appear once the
            // APK finds suitable people nearby over Bluetooth.
            Text("Встреч пока нет", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "Они появятся, когда APK обнаружит подходящих людей рядом через Bluetooth.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

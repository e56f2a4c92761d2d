/*
 * Stores ready-made composable lambdas as values, so callers can hand them over as slot content
 * instead of writing a new lambda at each call site.
 */
package com.melritix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melritix.ui.theme.ShySpacing

/**
 * Fixed content built from the shared components: an empty row and the nearby screen's empty state.
 */
object ShyComponentsContent {
    // Empty row content.
    internal val emptyRow: @Composable RowScope.() -> Unit = {}

    /**
     * Stacks a header, a highlighted status pill and an empty-state message in a left-aligned
     * column, using ShySpacing.md both as padding and as the gap between children.
     */
    internal val nearbyEmptyState: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(ShySpacing.md), verticalArrangement = Arrangement.spacedBy(ShySpacing.md), horizontalAlignment = Alignment.Start) {
            // These user-visible strings are hard-coded Russian text, not string resources.
            ShyScreenHeader(title = "Рядом", subtitle = "Вы видны людям поблизости")
            ShyStatusPill(text = "Сигнал активен", highlighted = true)
            ShyEmptyState(icon = Icons.Default.FavoriteBorder, title = "Пока никого рядом",
                message = "Когда рядом появится подходящий человек, он будет здесь.")
        }
    }
}

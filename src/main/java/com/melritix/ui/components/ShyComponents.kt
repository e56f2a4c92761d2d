/*
 * Shared Compose pieces for screen headers, status labels, empty lists and grouped actions, plus
 * the modifier that screens scroll in. Every piece takes its colours from ShyColors and its gaps
 * from ShySpacing or ShySize, so changing those theme objects restyles each screen that uses them.
 * The caller's Modifier comes first in each chain, ahead of the component's own width, clip or
 * padding, so outside sizing stays with the caller.
 */
package com.melritix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import com.melritix.ui.theme.ShySpacing

/** A screen's scrolling page below the scaffold's [padding], with the screens' margins. */
@Composable
fun Modifier.screenPage(padding: PaddingValues): Modifier = fillMaxSize()
    .padding(padding)
    .verticalScroll(rememberScrollState())
    .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp)

/**
 * Stacks an optional uppercase coral eyebrow, the bold title and an optional muted subtitle with
 * extra-extra-small gaps; a null eyebrow or subtitle adds no row and no gap.
 */
@Composable
fun ShyScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    subtitle: String? = null,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ShySpacing.xxs)) {
        eyebrow?.let {
            Text(it.uppercase(), color = ShyColors.warmCoral, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
        Text(title, color = ShyColors.ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        subtitle?.let {
            Text(it, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A rounded label led by a small dot; highlighted switches the dot, the text and a 14% coral wash
 * from muted greys to coral tones.
 */
@Composable
fun ShyStatusPill(
    text: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    // Clipping to CircleShape before the background and padding gives the pill fully rounded ends
    // at any width, with the padding inside the clipped shape.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(if (highlighted) ShyColors.warmCoral.copy(alpha = 0.14f) else ShyColors.pearlMuted)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ShySpacing.xs),
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(if (highlighted) ShyColors.warmCoral else ShyColors.inkMuted))
        Text(text, color = if (highlighted) ShyColors.deepCoral else ShyColors.inkMuted, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Centred icon, title and message for a list with nothing to show; the icon sits in a 56 dp violet
 * circle with no content description, so accessibility services announce only the title and
 * message.
 */
@Composable
fun ShyEmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = ShySpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(ShySpacing.xs),
    ) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape).background(ShyColors.glowViolet),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = ShyColors.signalViolet)
        }
        Text(title, color = ShyColors.ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(message, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/**
 * A labelled group for the dark panes: the label over its content.
 */
@Composable
fun SignalActionGroup(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The label and the content share one column, so the content lambda's children follow the
    // label with the same extra-small spacing.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(ShySpacing.xs)) {
        Text(label.uppercase(), color = ShyColors.pulsePeach, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        content()
    }
}

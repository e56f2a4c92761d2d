/*
 * Draws a hero banner for the sign-in or sign-up screen. A full-width box with a violet radial
 * glow holds a vertical stack: a brand row, a headline, a subtitle and a decorative divider row.
 * The isLogin flag is fixed at construction and picks which of two headline and subtitle texts
 * appear, while all other content stays the same.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.ui.components.SignalMark
import com.melritix.ui.theme.ShyColors

internal class BrandHeroContent(
    private val isLogin: Boolean
) {
    /**
     * The composable is a member extension, so a caller needs both an instance of this class and a
     * ColumnScope, for example calling it inside a Column within with(instance) { }.
     */
    @Composable
    fun ColumnScope.BrandHeroContent() = Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.radialGradient(
                    colors = listOf(ShyColors.signalViolet.copy(alpha = .24f), Color.Transparent),
                    center = Offset(720f, 10f),
                    radius = 820f
                )
            )
            .padding(horizontal = 26.dp, vertical = 30.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SignalMark(Modifier.size(38.dp))
                Text(
                    "SHYSIGNAL / ЖИВОЙ СИГНАЛ",
                    color = ShyColors.pulsePeach,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The embedded newline always breaks each headline into two lines, whatever the
            // available width.
            Text(
                if (isLogin) "Возвращайтесь\nв своём темпе." else "Знакомство\nбез спешки.",
                color = ShyColors.warmWhite,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.displaySmall
            )
            Text(
                if (isLogin) "Ваше спокойное пространство уже ждёт вас." else "Никаких соревнований и давления. Вы сами решаете, когда стать заметнее.",
                color = ShyColors.warmWhite.copy(alpha = .68f),
                style = MaterialTheme.typography.bodyMedium
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(ShyColors.warmCoral, CircleShape))
                // The Row measures the unweighted dot and caption first, so this line fills the
                // leftover width and fades from coral through violet to transparent.
                Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(ShyColors.warmCoral, ShyColors.signalViolet, Color.Transparent))))
                Text("рядом · безопасно · в вашем темпе", color = ShyColors.warmWhite.copy(alpha = .56f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/*
 * Renders the post-send celebration inside an ink-toned SignalPane: a fixed 184 dp glowing box,
 * then a heading and a subtitle quoting the gift title. The function is an extension on
 * AnimatedVisibilityScope, so it can only be called from an AnimatedVisibility content block,
 * though the receiver is not otherwise used here. Playback progress comes from the caller through
 * progressState, so this composable only reads it and never drives or restarts the animation.
 */
package com.melritix.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieAnimationState
import com.airbnb.lottie.compose.LottieCompositionResult
import com.melritix.domain.GiftItem
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySpacing

// Celebration pane: plays the Lottie animation once loaded, otherwise shows the gift icon.
@Composable
internal fun AnimatedVisibilityScope.GiftCelebrationAnimatedContent(
    gift: GiftItem,
    progressState: LottieAnimationState,
    compositionResult: LottieCompositionResult,
) {
    SignalPane(
        modifier = Modifier.fillMaxWidth(),
        tone = SignalPaneTone.Ink,
        contentPadding = PaddingValues(horizontal = ShySpacing.lg, vertical = ShySpacing.xl),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(ShySpacing.sm),
        ) {
            // The box size is fixed so that swapping the 92 dp fallback image for the full-size
            // animation does not shift the text below. With no center or radius given, the radial
            // gradient is centred in the box and fades from 30% coral to transparent toward the
            // edge.
            Box(
                modifier = Modifier
                    .size(184.dp)
                    .background(
                        Brush.radialGradient(
                            listOf(
                                ShyColors.warmCoral.copy(alpha = 0.30f),
                                Color.Transparent,
                            )
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The value stays null while the composition is loading and also if loading fails,
                // so the gift image covers both cases.
                val composition = compositionResult.value
                if (composition != null) {
                    LottieAnimation(
                        composition = composition,
                        progress = remember<() -> Float>(progressState) { { progressState.value } },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Image(
                        painter = painterResource(giftIconRes(gift)),
                        contentDescription = null,
                        modifier = Modifier.size(92.dp),
                    )
                }
            }
            Text(
                "Подарок отправлен",
                color = ShyColors.warmWhite,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The title is placed between guillemets as it stands, so an empty title shows as «».
            Text(
                "«${gift.title}» уже летит к человеку рядом",
                color = ShyColors.warmWhite.copy(alpha = 0.68f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

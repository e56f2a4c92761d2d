/*
 * Provides the shared visual pieces that screens are built from: an ambient backdrop, tinted
 * panes, a brand mark and wordmark, three sizes of action button, and a bottom-navigation item.
 * Colors, spacing and motion timings all come from the ShyColors, ShySpacing and ShyMotion theme
 * objects, so restyling happens there rather than in these composables. Every action button and
 * the navigation item route taps through the private signalTouch modifier. That modifier owns
 * press tracking, the press scale and nudge, the light overlay and optional haptics. Only
 * SignalBackdrop checks rememberShyMotionEnabled; the press and selection animations run either
 * way.
 */
package com.melritix.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShyMotion
import com.melritix.ui.theme.ShySpacing
import com.melritix.ui.theme.rememberShyMotionEnabled

/**
 * Stacks four layers in one Box: a three-stop vertical gradient as the Box background, two blurred
 * radial glows, a canvas of faint arcs and dots, and the caller's content. Box children draw in
 * declaration order, so calling content() last keeps it above every decoration.
 */
@Composable
fun SignalBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Decides whether the glows pulse; when motion is off they hold one fixed brightness instead.
    val motionEnabled = rememberShyMotionEnabled()
    // The infinite transition runs whether or not motion is enabled; the choice of appearance
    // below decides whether its value is used.
    val transition = rememberInfiniteTransition(label = "signal-ambient-light")
    // Runs from 0.72 to 1 over ShyMotion.AmbientMillis, then reverses, so one full bright-dim
    // cycle takes twice that duration.
    val lightPulse by transition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(ShyMotion.AmbientMillis), RepeatMode.Reverse),
        label = "signal-light-alpha",
    )
    // The fixed 0.84f lies inside the 0.72 to 1 pulse range, so turning motion off keeps the glows
    // at a typical brightness rather than an extreme.
    val appearance = if (motionEnabled) lightPulse else 0.84f

    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                0f to ShyColors.canvasTop,
                0.46f to ShyColors.canvas,
                1f to ShyColors.canvasBottom,
            ),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Coral glow alpha is appearance times 0.18: from 0.72 × 0.18 ≈ 0.13 up to 0.18 while
        // pulsing, or about 0.15 at the fixed 0.84. Center and radius are raw pixels, not dp, so
        // the glow's place on screen varies with density and screen size.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .blur(42.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(ShyColors.glowCoral.copy(alpha = appearance * 0.18f), Color.Transparent),
                        center = Offset(70f, 100f),
                        radius = 820f,
                    ),
                ),
        )
        // Violet alpha uses 1.72 minus appearance, so it moves opposite to the coral glow. At
        // appearance 0.72 it is 1.0 × 0.16 = 0.16, and at 1 it is 0.72 × 0.16 ≈ 0.115. The two
        // glows therefore trade brightness through each cycle.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .blur(54.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(ShyColors.glowViolet.copy(alpha = (1.72f - appearance) * 0.16f), Color.Transparent),
                        center = Offset(980f, 520f),
                        radius = 920f,
                    ),
                ),
        )
        // Drawn after the glows and before content, so the arcs sit over the light but under the
        // caller's UI.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Converted to pixels inside the draw scope, so the stroke keeps the same dp thickness
            // on every density; both arcs share it.
            val stroke = Stroke(width = 1.35.dp.toPx(), cap = StrokeCap.Round)
            // Both sides of the arc size come from the width, so it stays circular on any aspect
            // ratio. It spans x from 0.48 to 1.38 of the width and starts 0.18 of the width above
            // the top edge, so only its lower-left portion is on screen.
            drawArc(
                color = ShyColors.signalViolet.copy(alpha = 0.075f),
                startAngle = 202f,
                sweepAngle = 212f,
                useCenter = false,
                topLeft = Offset(size.width * 0.48f, -size.width * 0.18f),
                size = Size(size.width * 0.90f, size.width * 0.90f),
                style = stroke,
            )
            // With a left edge at −0.62 of the width and a diameter of 1.15 widths, this arc spans
            // x from −0.62 to 0.53 of the width. Its left part is cut off, and vertically it
            // starts at 46% of the height.
            drawArc(
                color = ShyColors.warmCoral.copy(alpha = 0.065f),
                startAngle = 18f,
                sweepAngle = 170f,
                useCenter = false,
                topLeft = Offset(-size.width * 0.62f, size.height * 0.46f),
                size = Size(size.width * 1.15f, size.width * 1.15f),
                style = stroke,
            )
            // Both dots are placed by fractions of width and height, so they track the canvas when
            // it resizes.
            drawCircle(
                color = ShyColors.signalViolet.copy(alpha = 0.16f),
                radius = 2.dp.toPx(),
                center = Offset(size.width * 0.90f, size.height * 0.17f),
            )
            drawCircle(
                color = ShyColors.warmCoral.copy(alpha = 0.18f),
                radius = 2.5f.dp.toPx(),
                center = Offset(size.width * 0.08f, size.height * 0.70f),
            )
        }
        content()
    }
}

/**
 * Lays content out in a column on a tinted, shadowed surface with uneven corners. The tone picks
 * gradient, border color and elevation together, and a non-null onClick makes the whole pane
 * tappable.
 */
@Composable
fun SignalPane(
    modifier: Modifier = Modifier,
    tone: SignalPaneTone = SignalPaneTone.Pearl,
    contentPadding: PaddingValues = PaddingValues(ShySpacing.lg),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Uneven corner radii give the pane its tilted look; the same shape is reused for shadow, clip
    // and border so all three outlines match.
    val shape = RoundedCornerShape(
        topStart = 34.dp,
        topEnd = 24.dp,
        bottomEnd = 34.dp,
        bottomStart = 16.dp,
    )
    // This when has no else branch, so it must cover every SignalPaneTone; adding a tone means
    // adding a branch here.
    val (brush, borderColor, shadowElevation) = when (tone) {
        // Pearl is the only light tone: it alone uses an 18.dp elevation, a pearl-colored border
        // and the lighter shadow colors chosen further down.
        SignalPaneTone.Pearl -> Triple(
            Brush.linearGradient(
                listOf(
                    ShyColors.warmWhite.copy(alpha = 0.94f),
                    ShyColors.pearl.copy(alpha = 0.82f),
                    ShyColors.pearlMuted.copy(alpha = 0.76f),
                ),
            ),
            ShyColors.pearlLine,
            18.dp,
        )

        // Ink, Iris and Warm share the same faint white border and 22.dp elevation and differ only
        // in gradient.
        SignalPaneTone.Ink -> Triple(
            Brush.linearGradient(
                listOf(ShyColors.nightElevated, ShyColors.night, ShyColors.deepIris.copy(alpha = 0.94f)),
            ),
            ShyColors.warmWhite.copy(alpha = 0.14f),
            22.dp,
        )

        SignalPaneTone.Iris -> Triple(
            Brush.linearGradient(
                listOf(ShyColors.signalVioletPressed, ShyColors.deepIris),
            ),
            ShyColors.warmWhite.copy(alpha = 0.14f),
            22.dp,
        )

        SignalPaneTone.Warm -> Triple(
            Brush.linearGradient(
                listOf(ShyColors.warmCoral, ShyColors.deepCoral.copy(alpha = 0.92f)),
            ),
            ShyColors.warmWhite.copy(alpha = 0.14f),
            22.dp,
        )
    }
    // Modifier order matters. Shadow comes before clip so the shadow is not cut off. Clip comes
    // before background and border so both follow the shape, and clickable sits inside the clip so
    // its ripple is bounded by it. Padding comes last, so content is inset while the tap area
    // covers the whole pane. The caller's modifier comes first, so its size and outer padding
    // apply outside the shadow.
    Column(
        modifier = modifier
            .shadow(
                elevation = shadowElevation,
                shape = shape,
                clip = false,
                ambientColor = ShyColors.deepViolet.copy(alpha = if (tone == SignalPaneTone.Pearl) 0.08f else 0.18f),
                spotColor = if (tone == SignalPaneTone.Pearl) ShyColors.warmCoral.copy(alpha = 0.09f) else ShyColors.deepIris.copy(alpha = 0.22f),
            )
            .clip(shape)
            .background(brush)
            .border(BorderStroke(1.dp, borderColor), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Draws the brand mark: two concentric partial rings above a solid dot with a small highlight. The
 * live flag switches its color between coral and muted ink.
 */
@Composable
fun SignalMark(
    modifier: Modifier = Modifier,
    live: Boolean = true,
) {
    // 46.dp applies only when the caller sets no size: a size earlier in the modifier wins.
    Canvas(modifier = modifier.size(46.dp)) {
        // Computed from the canvas size, so the dot stays centered even when a caller gives a
        // larger size.
        val center = Offset(size.width / 2f, size.height / 2f)
        val color = if (live) ShyColors.warmCoral else ShyColors.inkMuted
        // With no topLeft or size given, this arc fills the whole canvas. Compose measures angles
        // clockwise from three o'clock, so 204° to 336° is a band across the top.
        drawArc(
            color = color.copy(alpha = 0.20f),
            startAngle = 204f,
            sweepAngle = 132f,
            useCenter = false,
            style = Stroke(1.2.dp.toPx(), cap = StrokeCap.Round),
        )
        // Inset 14% on every side (0.14 + 0.72 + 0.14 = 1), so it is concentric with the outer
        // ring. Its 220° to 320° span is centered on 270°, the top.
        drawArc(
            color = color.copy(alpha = 0.42f),
            startAngle = 220f,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = Offset(size.width * 0.14f, size.height * 0.14f),
            size = Size(size.width * 0.72f, size.height * 0.72f),
            style = Stroke(1.5.dp.toPx(), cap = StrokeCap.Round),
        )
        // The solid core always has a 5.dp radius whatever the canvas size, so only the rings
        // scale with the mark.
        drawCircle(color = color, radius = 5.dp.toPx(), center = center)
        // Shifted 1.dp up and left of center, so the highlight reads as a reflection on the dot.
        drawCircle(
            color = ShyColors.warmWhite.copy(alpha = 0.78f),
            radius = 1.7.dp.toPx(),
            center = center.minus(Offset(1.dp.toPx(), 1.dp.toPx())),
        )
    }
}

/**
 * Places a SignalMark, a 10.dp gap and a text column in a row. The column holds an optional
 * uppercase eyebrow above a bold title.
 */
@Composable
fun SignalWordmark(
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    title: String = "ShySignal",
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No modifier or live flag is passed, so the wordmark's mark is always the default 46.dp,
        // coral, live version.
        SignalMark()
        Spacer(Modifier.size(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null eyebrow adds no Text at all, so the title moves up to the top of the column.
            eyebrow?.let {
                Text(
                    text = it.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = ShyColors.warmCoral,
                    letterSpacing = TextUnit.Unspecified,
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = ShyColors.ink,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A 60.dp high dark gradient button with a shadow and haptic feedback on tap. Disabled, it turns
 * flat grey with no shadow or border.
 */
@Composable
fun SignalPrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(
        topStart = 28.dp,
        topEnd = 28.dp,
        bottomEnd = 28.dp,
        bottomStart = 12.dp,
    )
    // The enabled gradient runs diagonally across three dark stops.
    val brush = if (enabled) {
        Brush.linearGradient(
            listOf(ShyColors.nightElevated, ShyColors.night, ShyColors.deepIris),
        )
    } else {
        // Two identical stops make a flat fill while still being a Brush, so background(brush)
        // serves both branches.
        Brush.horizontalGradient(listOf(ShyColors.disabled, ShyColors.disabled))
    }
    // signalTouch comes after background and border, so its scale, nudge and light overlay act
    // inside the clipped shape. Shadow, fill and border stay full size while the label and icon
    // shrink. The caller's modifier comes first, so a height the caller sets there wins over
    // 60.dp.
    Row(
        modifier = modifier
            .height(60.dp)
            .shadow(
                elevation = if (enabled) 16.dp else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = ShyColors.deepIris.copy(alpha = 0.14f),
                spotColor = ShyColors.warmCoral.copy(alpha = 0.12f),
            )
            .clip(shape)
            .background(brush)
            .border(
                BorderStroke(1.dp, ShyColors.warmWhite.copy(alpha = if (enabled) 0.12f else 0f)),
                shape,
            )
            .signalTouch(enabled = enabled, onClick = onClick, haptic = true, pressedScale = 0.965f)
            .padding(horizontal = 22.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (null contentDescription) and the label carries the meaning. The
        // spacer appears only with an icon, so a text-only button stays centered.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = ShyColors.pulsePeach,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.size(10.dp))
        }
        Text(
            text = text,
            color = ShyColors.warmWhite,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A pearl-toned 60.dp button with a lighter shadow and no haptics. Being disabled only dims its
 * top gradient stop and removes the shadow.
 */
@Composable
fun SignalSecondaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(
        topStart = 28.dp,
        topEnd = 20.dp,
        bottomEnd = 28.dp,
        bottomStart = 14.dp,
    )
    Row(
        modifier = modifier
            .height(60.dp)
            .shadow(
                elevation = if (enabled) 10.dp else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = ShyColors.deepIris.copy(alpha = 0.06f),
                spotColor = ShyColors.warmCoral.copy(alpha = 0.07f),
            )
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        ShyColors.warmWhite.copy(alpha = if (enabled) 0.94f else 0.58f),
                        ShyColors.pearl.copy(alpha = 0.82f),
                    ),
                ),
            )
            .border(BorderStroke(1.dp, ShyColors.warmWhite.copy(alpha = 0.78f)), shape)
            .signalTouch(enabled = enabled, onClick = onClick, haptic = false)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = ShyColors.signalViolet,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.size(8.dp))
        }
        Text(
            text = text,
            color = ShyColors.ink,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * A 44.dp high button whose primary flag switches between the dark and pearl looks. It also
 * switches the border alpha, icon tint, text color and haptics.
 */
@Composable
fun SignalCompactAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    icon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(
        topStart = 18.dp,
        topEnd = 14.dp,
        bottomEnd = 18.dp,
        bottomStart = 8.dp,
    )
    // Primary compact actions use the dark primary look and get haptics. Plain ones use the
    // pearl look and stay silent.
    val background = if (primary) {
        Brush.horizontalGradient(listOf(ShyColors.nightElevated, ShyColors.night, ShyColors.deepIris))
    } else {
        Brush.verticalGradient(
            listOf(
                ShyColors.warmWhite.copy(alpha = 0.90f),
                ShyColors.pearl.copy(alpha = 0.76f),
            ),
        )
    }
    // Elevation rules: enabled and primary get 10.dp, enabled only gets 6.dp, and disabled gets
    // 0.dp.
    Row(
        modifier = modifier
            .height(44.dp)
            .shadow(
                elevation = if (enabled) if (primary) 10.dp else 6.dp else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = ShyColors.deepIris.copy(alpha = 0.07f),
                spotColor = ShyColors.warmCoral.copy(alpha = 0.06f),
            )
            .clip(shape)
            .background(background)
            .border(
                BorderStroke(1.dp, ShyColors.warmWhite.copy(alpha = if (primary) 0.08f else 0.72f)),
                shape,
            )
            .signalTouch(enabled = enabled, onClick = onClick, haptic = primary, pressedScale = 0.965f)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint follows the primary flag so it stays readable on either background.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (primary) ShyColors.pulsePeach else ShyColors.signalViolet,
                modifier = Modifier.size(17.dp),
            )
            Spacer(Modifier.size(7.dp))
        }
        // maxLines = 1 with Text's default overflow clips a long label at the button edge instead
        // of wrapping it.
        Text(
            text = text,
            color = if (primary) ShyColors.warmWhite else ShyColors.ink,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * A navigation tab: an icon in a pill, an optional count badge, a label and an underline bar, all
 * animating between the selected and unselected states.
 */
@Composable
fun SignalNavigationItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scale, lift and underline width share one ShyMotion settle spring, so they move together;
    // the two colors use a tween of ShyMotion.StateMillis instead.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.14f else 1f,
        animationSpec = spring(dampingRatio = ShyMotion.SettleDamping, stiffness = ShyMotion.SettleStiffness),
        label = "navigation-icon-scale",
    )
    // Negative means upward. The lift is applied through graphicsLayer, so it moves the icon
    // without changing layout.
    val lift by animateDpAsState(
        targetValue = if (selected) (-3).dp else 0.dp,
        animationSpec = spring(dampingRatio = ShyMotion.SettleDamping, stiffness = ShyMotion.SettleStiffness),
        label = "navigation-icon-lift",
    )
    // The underline grows from 0.dp to 24.dp. At 0.dp it takes no width, but the column still
    // reserves its 3.dp height.
    val indicatorWidth by animateDpAsState(
        targetValue = if (selected) 24.dp else 0.dp,
        animationSpec = spring(dampingRatio = ShyMotion.SettleDamping, stiffness = ShyMotion.SettleStiffness),
        label = "navigation-signal-width",
    )
    val contentColor by animateColorAsState(
        targetValue = if (selected) ShyColors.pulsePeach else ShyColors.warmWhite.copy(alpha = 0.52f),
        animationSpec = tween(ShyMotion.StateMillis),
        label = "navigation-icon-tint",
    )
    val selectedGlow by animateColorAsState(
        targetValue = if (selected) ShyColors.warmCoral.copy(alpha = 0.18f) else Color.Transparent,
        animationSpec = tween(ShyMotion.StateMillis),
        label = "navigation-pill-color",
    )
    // Clipping to 22.dp corners before signalTouch rounds the press overlay. The tab is always
    // enabled and never fires haptics.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .signalTouch(enabled = true, onClick = onClick, haptic = false, pressedScale = 0.94f)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // TopEnd alignment puts the badge over the top-right corner of the 42×28 pill.
        Box(
            contentAlignment = Alignment.TopEnd,
        ) {
            Box(
                modifier = Modifier
                    .size(width = 42.dp, height = 28.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(selectedGlow),
                contentAlignment = Alignment.Center,
            ) {
                // The label text passed as contentDescription gives the icon an accessible name.
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    tint = contentColor,
                    modifier = Modifier
                        .size(20.dp)
                        .graphicsLayer {
                            // Scale and lift are read inside the graphicsLayer block, so their
                            // animation frames update the layer without recomposing the Icon.
                            scaleX = scale
                            scaleY = scale
                            translationY = lift.toPx()
                        },
                )
            }
            // A count of zero or less shows no badge.
            if (badgeCount > 0) {
                Box(
                    modifier = Modifier
                        .size(17.dp)
                        .clip(CircleShape)
                        .background(ShyColors.warmCoral),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 9 show as a plain 9 with no plus sign; a count of 12, for
                    // example, renders as "9".
                    Text(
                        text = badgeCount.coerceAtMost(9).toString(),
                        color = ShyColors.warmWhite,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Selected labels are full-opacity bold; unselected ones are 50% alpha at medium weight.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = if (selected) ShyColors.warmWhite else ShyColors.warmWhite.copy(alpha = 0.50f),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
        // Both height calls set 3.dp, and indicatorWidth drives the width; the gradient runs left
        // to right from coral to peach.
        Box(
            modifier = Modifier
                .height(3.dp)
                .size(width = indicatorWidth, height = 3.dp)
                .clip(CircleShape)
                .background(
                    Brush.horizontalGradient(
                        listOf(ShyColors.warmCoral, ShyColors.pulsePeach),
                    ),
                ),
        )
    }
}

/**
 * Makes the modified element tappable with custom press feedback instead of a ripple. While
 * pressed it shrinks to pressedScale, shifts down and gains a faint white overlay. When haptic is
 * true it fires a haptic pulse before calling onClick.
 */
@Composable
private fun Modifier.signalTouch(
    enabled: Boolean,
    onClick: () -> Unit,
    haptic: Boolean,
    pressedScale: Float = 0.970f,
): Modifier {
    // One remembered source per call site; clickable below writes press events into it and
    // collectIsPressedAsState reads them back.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The enabled check keeps a disabled element at full scale even if a press is reported.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = spring(dampingRatio = ShyMotion.TouchDamping, stiffness = ShyMotion.TouchStiffness),
        label = "signal-touch-scale",
    )
    // A white overlay at 7% alpha while pressed, fading in and out over ShyMotion.TouchMillis.
    val light by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.07f else 0f,
        animationSpec = tween(ShyMotion.TouchMillis),
        label = "signal-touch-light",
    )
    // Downward nudge applied while pressed
    val offsetPx = with(LocalDensity.current) { 1.25.dp.toPx() }
    // Read during composition because the click lambda runs outside it and cannot read composition
    // locals there.
    val haptics = LocalHapticFeedback.current

    // The graphicsLayer comes first, so its scale and 1.25.dp downward shift apply to the overlay
    // and everything after it. indication = null turns off the default ripple, leaving the scale
    // and overlay as the only press feedback.
    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            translationY = if (pressed && enabled) offsetPx else 0f
        }
        .drawWithContent {
            // Content draws first, so the white rectangle lies on top of it; it is skipped
            // entirely once light animates back to 0.
            drawContent()
            if (light > 0f) drawRect(ShyColors.warmWhite.copy(alpha = light))
        }
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClick = {
                if (haptic) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        )
}

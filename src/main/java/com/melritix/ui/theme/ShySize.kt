package com.melritix.ui.theme

import androidx.compose.ui.unit.dp

object ShySize {
    val TouchTarget = 48.dp
    val ButtonHeight = 58.dp
    /**
     * Equal to TouchTarget, so compact buttons keep a full-size tap area.
     */
    val CompactButtonHeight = 48.dp
    val AvatarSmall = 36.dp
    val AvatarMedium = 52.dp
    val AvatarLarge = 72.dp
    val ScreenHorizontalPadding = 24.dp
    val ScreenTopPadding = 20.dp
}

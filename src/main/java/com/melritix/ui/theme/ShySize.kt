package com.melritix.ui.theme

import androidx.compose.ui.unit.dp

object ShySize {
    val touchTarget = 48.dp
    val buttonHeight = 58.dp
    /**
     * Equal to touchTarget, so compact buttons keep a full-size tap area.
     */
    val compactButtonHeight = 48.dp
    val avatarSmall = 36.dp
    val avatarMedium = 52.dp
    val avatarLarge = 72.dp
    val screenHorizontalPadding = 24.dp
    val screenTopPadding = 20.dp
}

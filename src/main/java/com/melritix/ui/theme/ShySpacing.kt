package com.melritix.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Steps are uneven (4, 8, 14, 18, 28, 40, 56), so don't derive them from a fixed multiplier.
 */
object ShySpacing {
    val Xxs = 4.dp
    val Xs = 8.dp
    val Sm = 14.dp
    val Md = 18.dp
    val Lg = 28.dp
    val Xl = 40.dp
    val Xxl = 56.dp
}

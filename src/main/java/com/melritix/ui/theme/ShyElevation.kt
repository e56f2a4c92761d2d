/*
 * Elevation steps in dp, rising from flat through card and floating to overlay.
 */
package com.melritix.ui.theme

import androidx.compose.ui.unit.dp

object ShyElevation {
    val Flat = 0.dp
    val Card = 10.dp
    val Floating = 18.dp
    val Overlay = 28.dp
}

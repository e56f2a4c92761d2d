/*
 * Ascending dp spacing scale from 4 to 56 with uneven steps.
 */
package com.melritix.ui.theme

import androidx.compose.ui.unit.dp

object ShySpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 14.dp
    val md = 18.dp
    val lg = 28.dp
    val xl = 40.dp
    val xxl = 56.dp
}

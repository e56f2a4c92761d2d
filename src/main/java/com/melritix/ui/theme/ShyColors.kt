package com.melritix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Alias entries hold the same value as their base, so editing a base colour also changes every
 * alias of it.
 */
object ShyColors {
    val lavender = Color(0xFF736D95)
    val lavenderPressed = Color(0xFF5B5676)
    val lavenderMist = Color(0xFFEDE9F3)
    val deepViolet = Color(0xFF403746)
    val peach = Color(0xFFD09580)
    val deepPeach = Color(0xFFA35F5C)
    val peachLight = Color(0xFFF2CDBE)
    val softPink = Color(0xFFE8CBD2)
    val softPinkMist = Color(0xFFF6E7EA)
    val warmWhite = Color(0xFFFFF7EE)
    val warmWhiteElevated = Color(0xFFFFFAF4)
    val calmSage = Color(0xFF737D70)
    val calmSageMist = Color(0xFFE8EDE4)

    // Alternative names, mostly mapped onto the base palette.
    val signalViolet = lavender
    val signalVioletPressed = lavenderPressed
    val signalVioletSoft = lavenderMist
    val deepIris = deepViolet
    val warmCoral = deepPeach
    /**
     * Unlike its neighbours, deepCoral has its own value rather than reusing a base colour.
     */
    val deepCoral = Color(0xFF824B50)
    val pulsePeach = peachLight
    val warmCoralSoft = softPinkMist

    // Text and dark neutrals.
    val ink = Color(0xFF282229)
    val inkMuted = Color(0xFF746B73)
    val night = Color(0xFF29222E)
    val nightElevated = Color(0xFF3A303E)

    // Background canvas, top to bottom.
    val canvasTop = Color(0xFFFCF7EF)
    val canvas = Color(0xFFF7F1E9)
    val canvasBottom = Color(0xFFF1E9E5)

    // Surfaces, lines and states.
    val surface = warmWhiteElevated
    val surfaceSoft = Color(0xFFF4ECEA)
    val pearl = warmWhite
    val pearlMuted = Color(0xFFF7EFE9)
    val pearlLine = Color(0xFFE8DEDC)
    val border = pearlLine
    val disabled = Color(0xFFD7CFCE)
    val error = Color(0xFF9F4548)
    val errorSoft = Color(0xFFF6DEDB)

    val glowViolet = Color(0xFFDCD6E7)
    /**
     * Shares softPink, so retuning that base colour shifts this glow too.
     */
    val glowCoral = softPink
    val glowSage = Color(0xFFDDE5D8)
    val cream = warmWhite
}

package com.melritix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Alias entries hold the same value as their base, so editing a base colour also changes every
 * alias of it.
 */
object ShyColors {
    val Lavender = Color(0xFF736D95)
    val LavenderPressed = Color(0xFF5B5676)
    val LavenderMist = Color(0xFFEDE9F3)
    val DeepViolet = Color(0xFF403746)
    val Peach = Color(0xFFD09580)
    val DeepPeach = Color(0xFFA35F5C)
    val PeachLight = Color(0xFFF2CDBE)
    val SoftPink = Color(0xFFE8CBD2)
    val SoftPinkMist = Color(0xFFF6E7EA)
    val WarmWhite = Color(0xFFFFF7EE)
    val WarmWhiteElevated = Color(0xFFFFFAF4)
    val CalmSage = Color(0xFF737D70)
    val CalmSageMist = Color(0xFFE8EDE4)

    // Alternative names, mostly mapped onto the base palette.
    val SignalViolet = Lavender
    val SignalVioletPressed = LavenderPressed
    val SignalVioletSoft = LavenderMist
    val DeepIris = DeepViolet
    val WarmCoral = DeepPeach
    /**
     * Unlike its neighbours, DeepCoral has its own value rather than reusing a base colour.
     */
    val DeepCoral = Color(0xFF824B50)
    val PulsePeach = PeachLight
    val WarmCoralSoft = SoftPinkMist

    // Text and dark neutrals.
    val Ink = Color(0xFF282229)
    val InkMuted = Color(0xFF746B73)
    val Night = Color(0xFF29222E)
    val NightElevated = Color(0xFF3A303E)

    // Background canvas, top to bottom.
    val CanvasTop = Color(0xFFFCF7EF)
    val Canvas = Color(0xFFF7F1E9)
    val CanvasBottom = Color(0xFFF1E9E5)

    // Surfaces, lines and states.
    val Surface = WarmWhiteElevated
    val SurfaceSoft = Color(0xFFF4ECEA)
    val Pearl = WarmWhite
    val PearlMuted = Color(0xFFF7EFE9)
    val PearlLine = Color(0xFFE8DEDC)
    val Border = PearlLine
    val Disabled = Color(0xFFD7CFCE)
    val Error = Color(0xFF9F4548)
    val ErrorSoft = Color(0xFFF6DEDB)

    val GlowViolet = Color(0xFFDCD6E7)
    /**
     * Shares SoftPink, so retuning that base colour shifts this glow too.
     */
    val GlowCoral = SoftPink
    val GlowSage = Color(0xFFDDE5D8)
}

/*
 * Defines a closed set of five navigation destinations, each pairing a route string with a
 * Material icon, so a when over Dest can be exhaustive.
 */
package com.melritix.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Dest(val route: String, val icon: ImageVector) {
    data object Home : Dest("home", Icons.Default.Home)
    data object Chat : Dest("chat", Icons.Default.Chat)
    /**
     * Icon names don't follow route names here: Meetings shows History and Gifts shows Favorite.
     */
    data object Meetings : Dest("meetings", Icons.Default.History)
    data object Gifts : Dest("gifts", Icons.Default.Favorite)
    data object Profile : Dest("profile", Icons.Default.Person)
}

/*
 * Returns a composable lambda rather than drawing directly. The States passed in are read inside
 * it, so the bar follows the conversation flag, settings and notifications as they change. Each
 * tab click goes through navigateMain, which marks read the same types that the tab's badge
 * counts.
 */
package com.melritix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.melritix.data.AppNotification
import com.melritix.data.LocalDataStore
import com.melritix.data.NotificationSettings
import com.melritix.ui.components.SignalNavigationItem
import com.melritix.ui.theme.ShyColors

/**
 * The bottom bar over the four main tabs, hidden while a conversation is open. A tab's badge counts
 * the unread notifications of the types that opening it marks read, and only while in-app badges
 * are on.
 */
internal fun MainAppBottomBarContent(
    navController: NavHostController,
    isConversationOpen: State<Boolean>,
    notificationSettings: State<NotificationSettings>,
    notifications: State<List<AppNotification>>,
    dataStore: LocalDataStore,
): @Composable () -> Unit = {
    if (!isConversationOpen.value) {
        // The current entry is observed, so the selected tab follows any navigation, not only taps
        // on this bar.
        val entry by navController.currentBackStackEntryAsState()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Brush.verticalGradient(listOf(ShyColors.nightElevated, ShyColors.night)))
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tabs come from mainDestinations in order: Home, Meetings, Chat, Profile.
            mainDestinations.forEach { (dest, label) ->
                val types = when (dest) {
                    // Home falls to the empty set, so its badge is always 0.
                    Dest.Meetings -> setOf("meeting")
                    // For example, two unread "message" notifications and one read "chat" give a
                    // Chat badge of 2.
                    Dest.Chat -> setOf("chat", "message", "request")
                    Dest.Profile -> setOf("guest")
                    else -> emptySet()
                }
                // weight(1f) gives each tab an equal share of the row width.
                SignalNavigationItem(
                    label = label,
                    icon = dest.icon,
                    selected = entry?.destination?.route == dest.route,
                    badgeCount = if (notificationSettings.value.inAppBadgesEnabled) notifications.value.count { !it.isRead && it.type in types } else 0,
                    onClick = { navigateMain(dataStore, navController, dest.route) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/*
 * Builds the scrollable contents of the navigation drawer: a header with a mark and app title, a
 * gradient divider, a column of labelled rows, and a dim footer label. Each row's click takes one
 * of two paths. Four rows launch a coroutine in the caller's scope and call a helper with the
 * drawer state and data store. The other nine pass the scope, drawer state, nav controller and a
 * route string to navigateFromDrawer. The caller supplies the unread count, and only the
 * notifications row receives it.
 */
package com.melritix.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.SignalMark
import com.melritix.ui.theme.ShyColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the modal navigation drawer sheet shown by MainApp.
@Composable
internal fun ColumnScope.DrawerSheetContent(
    unreadNotifications: Int,
    scope: CoroutineScope,
    drawerState: DrawerState,
    dataStore: LocalDataStore,
    navController: NavHostController,
    context: Context
) {
                // statusBarsPadding comes before verticalScroll, so the status-bar inset stays
                // fixed outside the scrolling area. The horizontal and vertical padding comes
                // after it, so that spacing is part of the scrolled content. Scrolling keeps every
                // row reachable when the list is taller than the screen.
                Column(
                    Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SignalMark(Modifier.size(44.dp))
                        // The start padding separates the title text from the 44dp mark beside it.
                        Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.Top) {
                            Text("ShySignal", color = ShyColors.warmWhite, style = MaterialTheme.typography.headlineSmall)
                            // The subtitle uses the same warm white as the title at half alpha, so
                            // it reads as secondary.
                            Text("ваше пространство", color = ShyColors.warmWhite.copy(alpha = .5f), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // Vertical padding is applied before height, so the box takes 14dp + 1dp +
                    // 14dp = 29dp of space. Background is applied after height, so only the 1dp
                    // line is painted. The gradient ends in Transparent, so the line fades out
                    // toward the right edge.
                    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp).height(1.dp).background(Brush.horizontalGradient(listOf(ShyColors.warmCoral, ShyColors.signalViolet, Color.Transparent))))

                    // These three rows launch their own coroutine and call their helper inside it,
                    // instead of going through navigateFromDrawer.
                    SignalDrawerRow("Профиль", Icons.Default.Person, 0) { scope.launch { navigateToProfile(drawerState, dataStore, navController) } }
                    SignalDrawerRow("Подарки", Icons.Default.Favorite, 0) { scope.launch { navigateToGifts(drawerState, dataStore, navController) } }
                    SignalDrawerRow("Сообщения", Icons.Default.Chat, 0) { scope.launch { navigateToChat(drawerState, dataStore, navController) } }
                    // This is the only row given a non-zero third argument: the unread
                    // notification count passed in by the caller. Every other row passes 0.
                    SignalDrawerRow("Сигналы", Icons.Default.Notifications, unreadNotifications) { navigateFromDrawer(scope, drawerState, navController, "notifications") }
                    // Each navigateFromDrawer row differs only in its route string. Adding a
                    // destination means adding a row with a new route.
                    SignalDrawerRow("Встречи", Icons.Default.History, 0) { navigateFromDrawer(scope, drawerState, navController, "meetings") }
                    SignalDrawerRow("Гости", Icons.Default.Home, 0) { navigateFromDrawer(scope, drawerState, navController, "guests") }
                    SignalDrawerRow("Подарки за 24ч", Icons.Default.Favorite, 0) { navigateFromDrawer(scope, drawerState, navController, "received") }
                    SignalDrawerRow("Чёрный список", Icons.Default.Block, 0) { navigateFromDrawer(scope, drawerState, navController, "blocked") }
                    SignalDrawerRow("PIN и приватность", Icons.Default.Lock, 0) { navigateFromDrawer(scope, drawerState, navController, "privacy") }
                    SignalDrawerRow("Руководство", Icons.Default.Home, 0) { navigateFromDrawer(scope, drawerState, navController, "guide") }
                    SignalDrawerRow("Поддержка", Icons.Default.Chat, 0) { navigateFromDrawer(scope, drawerState, navController, "support") }
                    SignalDrawerRow("Ваши возможности", Icons.Default.AccountBalanceWallet, 0) { navigateFromDrawer(scope, drawerState, navController, "topup") }
                    // This is the only row with danger = true. Its coroutine calls the sign-out
                    // helper with the context and data store, and it does not pass the nav
                    // controller.
                    SignalDrawerRow("Выйти", Icons.Default.Person, 0, danger = true) { scope.launch { signOutAndClearTokens(drawerState, context, dataStore) } }
                    // The footer label sits 18dp below the last row. At alpha .28 it is drawn
                    // dimmer than the .5 subtitle.
                    Text("v0.2.49 (60) · ShySignal Closed Test Security 2026-07-13", Modifier.padding(top = 18.dp), color = ShyColors.warmWhite.copy(alpha = .28f), style = MaterialTheme.typography.labelSmall)
                }
}

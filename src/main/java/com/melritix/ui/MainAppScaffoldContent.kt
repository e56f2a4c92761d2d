/*
 * Builds the app's main screen: a transparent Scaffold with a bottom bar, a full-size backdrop,
 * and a NavHost inside a SharedTransitionLayout that maps each route string to a route content
 * object. Each route object is built inside its composable destination and then rendered straight
 * away with that destination's animated scope and back stack entry. isConversationOpen is shared
 * by the bottom bar and both chat routes, and chatReturnPeerId by the chat, profile/{userId} and
 * gift catalog routes, so writes from one screen are seen by the others. Home and profile/{userId}
 * get the same shared-transition scope.
 */
package com.melritix.ui

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.melritix.core.privacy.PinLockManager
import com.melritix.data.AppNotification
import com.melritix.data.LocalDataStore
import com.melritix.data.NotificationSettings
import com.melritix.data.User
import com.melritix.ui.components.SignalBackdrop
import com.melritix.ui.theme.ShyMotion
import kotlinx.coroutines.CoroutineScope

/**
 * Called as a composable function (MainAppScaffoldContent(…)()); state comes in as State holders
 * so reads in invoke() recompose on change.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
internal class MainAppScaffoldContent(
    private val navController: NavHostController,
    private val isConversationOpen: MutableState<Boolean>,
    private val notificationSettings: State<NotificationSettings>,
    private val notifications: State<List<AppNotification>>,
    private val dataStore: LocalDataStore,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val chatReturnPeerId: MutableState<String?>,
    private val currentUser: State<User?>,
    private val pinManager: PinLockManager,
) {
    /**
     * Builds the whole tree in one call; the lambdas below are evaluated by Scaffold and NavHost,
     * not here.
     */
    @Composable
    operator fun invoke() {
        // The Scaffold padding is not applied to the backdrop, so the backdrop fills the full size
        // behind the bars; each route gets the padding instead.
        androidx.compose.material3.Scaffold(
                bottomBar = MainAppBottomBarContent(navController, isConversationOpen, notificationSettings, notifications, dataStore),
                containerColor = Color.Transparent,
            ) { padding -> SignalBackdrop(Modifier.fillMaxSize()) {
                // Provides the scope that Home and profile/{userId} receive as
                // this@SharedTransitionLayout.
                SharedTransitionLayout {
                    // Forward enter slides in from the right by width/9 while exit drifts left by
                    // width/18; on a 1080 px wide screen that is 120 px and 60 px. The pop
                    // transitions flip both signs. Enter uses ContentMillis and exit uses
                    // StateMillis.
                    NavHost(
                        navController = navController,
                        startDestination = Dest.Home.route,
                        enterTransition = { fadeIn(tween(ShyMotion.ContentMillis)) + slideInHorizontally(tween(ShyMotion.ContentMillis)) { it / 9 } + scaleIn(tween(ShyMotion.ContentMillis), initialScale = .97f) },
                        exitTransition = { fadeOut(tween(ShyMotion.StateMillis)) + slideOutHorizontally(tween(ShyMotion.StateMillis)) { -it / 18 } + scaleOut(tween(ShyMotion.StateMillis), targetScale = .985f) },
                        popEnterTransition = { fadeIn(tween(ShyMotion.ContentMillis)) + slideInHorizontally(tween(ShyMotion.ContentMillis)) { -it / 9 } + scaleIn(tween(ShyMotion.ContentMillis), initialScale = .97f) },
                        popExitTransition = { fadeOut(tween(ShyMotion.StateMillis)) + slideOutHorizontally(tween(ShyMotion.StateMillis)) { it / 18 } + scaleOut(tween(ShyMotion.StateMillis), targetScale = .985f) },
                    ) {
                    // Home and profile/{userId} are the only destinations given the
                    // SharedTransitionLayout scope.
                    composable(Dest.Home.route) { HomeRouteContent(padding, this@SharedTransitionLayout, notificationSettings, scope, drawerState, navController, dataStore)(this, it) }
                    composable(Dest.Gifts.route) { CollectionGiftsRoute(padding, dataStore, navController)(this, it) }
                    composable("received") { DailyPeopleGiftsRoute(padding, dataStore, navController)(this, it) }
                    composable("guests") { GuestsRoute(padding, dataStore, navController)(this, it) }
                    composable("meetings") { MeetingsRoute(padding, dataStore, navController)(this, it) }
                    // Both chat destinations build ChatRoute with identical arguments, so any
                    // difference between them comes only from the back stack entry passed in.
                    composable(Dest.Chat.route) { ChatRoute(padding, dataStore, navController, chatReturnPeerId, isConversationOpen)(this, it) }
                    composable("chat/{userId}") { ChatRoute(padding, dataStore, navController, chatReturnPeerId, isConversationOpen)(this, it) }
                    // Rendered with the route object as the with receiver calling Render, rather
                    // than invoked with the animated scope like most other routes.
                    composable(Dest.Profile.route) { with(SettingsProfileRoute(padding, dataStore, notificationSettings, navController)) { Render(it) } }
                    composable("profile/{userId}") { with(ProfileRoute(padding, this@SharedTransitionLayout, currentUser, notificationSettings, navController, chatReturnPeerId)) { Render(it) } }
                    // Shares chatReturnPeerId with ChatRoute and ProfileRoute.
                    composable("giftCatalog/{userId}") { GiftCatalogRouteContent(padding, dataStore, navController, chatReturnPeerId)(this, it) }
                    composable("guide") { GuideRouteContent(padding)(this, it) }
                    composable("support") { SupportRouteContent(padding)(this, it) }
                    composable("topup") { TopUpRouteContent(padding, dataStore)(this, it) }
                    // The only destination given pinManager and currentUser together.
                    composable("privacy") { PrivacyRouteContent(currentUser, padding, pinManager, navController)(this, it) }
                    composable("notifications") { NotificationsRouteContent(padding, dataStore)(this, it) }
                    // The last route in the graph; any route string not listed here has no
                    // destination in this NavHost.
                    composable("blocked") { BlockedRouteContent(padding, dataStore, navController)(this, it) }
                    }
                }
            } }
    }
}

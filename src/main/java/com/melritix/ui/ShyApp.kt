/*
 * Chooses the app's top-level screen and hosts the signed-in shell. ShyApp can first show a launch
 * intro for 3 seconds, and skips it once IntroGate.shown is set. It then shows a loading screen
 * while ApiClient initializes and the session is restored. After that it routes to sign-in, PIN
 * unlock, a one-time PIN setup for new accounts, or MainApp. MainApp wraps the scaffold in a
 * drawer, polls server data while a user is signed in, and raises a dialog for new unread
 * conversation notifications. The navigation helpers mark related notifications read and keep Home
 * at the root of the back stack.
 */
package com.melritix.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.melritix.core.network.ApiClient
import com.melritix.core.privacy.PinLockManager
import com.melritix.data.AppNotification
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.SignalMark
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.screens.AuthScreen
import com.melritix.ui.screens.PinPrivacyScreen
import com.melritix.ui.screens.PinUnlockScreen
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShyMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pairs each main destination with its on-screen label, in display order.
 */
internal val mainDestinations = listOf(
    Dest.Home to "Рядом",
    Dest.Meetings to "Встречи",
    Dest.Chat to "Общение",
    Dest.Profile to "Профиль"
)

@Composable
fun ShyApp() {
    // The store is created once per ShyApp composition, and MainApp receives this same instance.
    val store = remember { LocalDataStore() }
    val currentUser by store.currentUser.collectAsState()
    val localContext = LocalContext.current
    val context = localContext.applicationContext
    // If the context is not a LifecycleOwner, no lifecycle observers are added below, so
    // background re-locking and resume refreshes do not happen.
    val lifecycleOwner = localContext as? LifecycleOwner
    val pinLockManager = remember(context) { PinLockManager(context) }
    var isLoading by remember { mutableStateOf(true) }
    // Starts hidden when IntroGate.shown is already true, so the logo screen never flashes on a
    // later composition.
    var showEntranceIntro by remember { mutableStateOf(!IntroGate.shown) }
    // This starts as true, but the loading screen covers it until session restore sets the real
    // value.
    var isPinUnlocked by remember { mutableStateOf(true) }
    // Set only by AuthScreen's callback, so a restored session is never offered PIN setup.
    var shouldOfferPinSetup by remember { mutableStateOf(false) }
    // ApiClient is initialized before restoreSession, which presumably uses it. Both the PIN
    // decision and the end of loading wait for the restore.
    LaunchedEffect(Unit) {
        ApiClient.initialize(context)
        store.restoreSession(context)
        // The lock is set before loading ends, so the main screen never shows ahead of it, and
        // only for the restored session: a later sign-in stays unlocked. With no user it stays
        // unlocked, so the auth screen is never hidden behind a PIN.
        isPinUnlocked = store.currentUser.value?.let { !pinLockManager.isEnabledFor(it.id) } ?: true
        isLoading = false
    }
    // Re-lock the app when it goes to the background and a PIN is set.
    DisposableEffect(lifecycleOwner, currentUser?.id) {
        // This effect is keyed on the user id, so the observer is replaced when the user changes.
        // It then checks the PIN setting for the current user.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Only users with a PIN enabled are locked on ON_STOP. Anyone else stays unlocked
                // after the app returns.
                currentUser?.let { if (pinLockManager.isEnabledFor(it.id)) isPinUnlocked = false }
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }
    // Runs alongside the session restore effect, so loading can finish during the 3000 ms intro.
    // When the intro ends, the app can go straight to the right screen.
    LaunchedEffect(Unit) {
        if (IntroGate.shown) {
            showEntranceIntro = false
            return@LaunchedEffect
        }
        delay(3000)
        IntroGate.shown = true
        showEntranceIntro = false
    }
    // Both LaunchedEffects above are declared before this early return, so they start even while
    // the intro or loading screen is composed.
    if (showEntranceIntro) {
        LaunchLogoScreen()
        return
    }
    if (isLoading) { SessionLoadingScreen(); return }
    if (currentUser == null) {
        // A successful sign-in is unlocked by definition. A new account additionally triggers the
        // mandatory PIN setup prompt.
        AuthScreen(onAuthenticated = { isNewAccount -> isPinUnlocked = true; shouldOfferPinSetup = isNewAccount }, dataStore = store)
    } else if (!isPinUnlocked) {
        // Signing out from the lock screen clears this user's PIN and tokens before
        // store.signOut(). Setting unlocked afterwards means the next sign-in starts unlocked.
        // Once currentUser becomes null, AuthScreen is shown.
        PinUnlockScreen(currentUser!!.id, currentUser!!.nickname, pinLockManager, onUnlocked = { isPinUnlocked = true }, onSignOut = {
            pinLockManager.clearPin(currentUser!!.id)
            ApiClient.tokenManager(context).clearTokens()
            store.signOut()
            isPinUnlocked = true
        })
    } else {
        // The prompt appears only if it was offered and no PIN exists yet. Closing or saving both
        // clear the flag, so it is shown at most once per sign-in.
        if (shouldOfferPinSetup && !pinLockManager.isEnabledFor(currentUser!!.id)) {
            PinPrivacyScreen(PaddingValues(0.dp), currentUser!!.id, pinLockManager, mandatorySetup = true, onClose = { shouldOfferPinSetup = false }, onSaved = { shouldOfferPinSetup = false })
        } else {
            MainApp(store, pinLockManager)
        }
    }
}

@Composable
fun MainApp(dataStore: LocalDataStore, pinManager: PinLockManager) {
    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val localContext = LocalContext.current
    val context = localContext.applicationContext
    val lifecycleOwner = localContext as? LifecycleOwner
    val user by dataStore.currentUser.collectAsState()
    val notifications by dataStore.notifications.collectAsState()
    val preferences by dataStore.notificationSettings.collectAsState()
    // Counts unread notifications, or shows 0 when in-app badges are turned off. For example, 3
    // unread with badges off gives 0.
    val unreadBadgeCount = if (preferences.inAppBadgesEnabled) notifications.count { !it.isRead } else 0
    // This holder is shared with the scaffold content, which reads and writes it. MainApp itself
    // only passes it along.
    val chatReturnPeerId = remember { mutableStateOf<String?>(null) }
    // Written by the scaffold content. It is read here through hasActiveConversation to hold back
    // the joy dialog while a conversation is open.
    val conversationOpen = remember { mutableStateOf(false) }
    val hasActiveConversation by conversationOpen
    var responseJoyNotification by remember { mutableStateOf<AppNotification?>(null) }
    // Persists the key of the last notification shown as a joy dialog, so the same event is not
    // shown again after a restart.
    val joyPreferences = remember(context) { context.getSharedPreferences("shysignal_joy_moments", Context.MODE_PRIVATE) }

    fun openDestination(route: String) = navigateMain(dataStore, nav, route)
    // Main tabs go through navigateMain and mark their notifications read. Gift targets and
    // "received" open the "received" route directly, and any other route is navigated to as given.
    fun navigateNotificationTarget(route: String) {
        when (route) {
            Dest.Home.route -> openDestination(Dest.Home.route)
            Dest.Meetings.route -> openDestination(Dest.Meetings.route)
            Dest.Gifts.route, "received" -> nav.navigate("received") { launchSingleTop = true }
            Dest.Chat.route -> openDestination(Dest.Chat.route)
            Dest.Profile.route -> openDestination(Dest.Profile.route)
            "guests", "topup" -> nav.navigate(route) { launchSingleTop = true }
            else -> nav.navigate(route) { launchSingleTop = true }
        }
    }

    // Re-runs when the notification list or the conversation flag changes. responseJoyNotification
    // is not a key, so dismissing a dialog does not by itself pick the next notification.
    LaunchedEffect(notifications, hasActiveConversation) {
        // Returns without showing anything while a conversation is open or a dialog is already up.
        if (hasActiveConversation || responseJoyNotification != null) return@LaunchedEffect
        val nextNotification = nextResponseJoy(
            notifications = notifications,
            lastEventKey = joyPreferences.getString("last_response_event", null)
        ) ?: return@LaunchedEffect
        // The key is saved before the dialog is shown. Only one key is stored. For example, after
        // A is shown and saved, the next run skips A and may pick B, but once B is saved, A can be
        // picked again if it is still unread.
        joyPreferences.edit().putString("last_response_event", nextNotification.eventKey ?: nextNotification.id).apply()
        responseJoyNotification = nextNotification
    }

    // Periodically refreshes server data while signed in; failures are ignored.
    LaunchedEffect(user?.id) {
        if (user == null) return@LaunchedEffect
        while (true) {
            runCatching { dataStore.refreshReceivedGifts() }
            runCatching { dataStore.refreshGuestsFromServer() }
            runCatching { dataStore.refreshMeetingsFromServer() }
            runCatching { dataStore.refreshChatsFromServer() }
            runCatching { dataStore.refreshBlocksFromServer() }
            delay(30_000)
        }
    }

    // On each ON_RESUME with a signed-in user, refreshEconomyOnObserve is launched in the
    // composition scope. The observer is replaced when the owner or the user id changes.
    DisposableEffect(lifecycleOwner, user?.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && user != null) {
                scope.launch { refreshEconomyOnObserve(dataStore) }
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        onDispose { lifecycleOwner?.lifecycle?.removeObserver(observer) }
    }

    // Refreshes the economy every 5 seconds while signed in. This is much more often than the
    // 30-second loop above.
    LaunchedEffect(user?.id) {
        if (user == null) return@LaunchedEffect
        while (true) {
            dataStore.refreshEconomy()
            delay(5_000)
        }
    }

    // Gestures are enabled only while the drawer is open, so swiping can close it but not open it.
    // Opening is left to explicit calls on drawerState.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.fillMaxWidth(0.86f),
                drawerContainerColor = ShyColors.night,
                drawerContentColor = ShyColors.warmWhite
            ) {
                DrawerSheetContent(
                    unreadNotifications = unreadBadgeCount,
                    scope = scope,
                    drawerState = drawerState,
                    dataStore = dataStore,
                    navController = nav,
                    context = context
                )
            }
        }
    ) {
        // The trailing () means MainAppScaffoldContent returns a function, which is invoked at
        // once inside the drawer's content slot.
        MainAppScaffoldContent(
            navController = nav,
            isConversationOpen = conversationOpen,
            notificationSettings = dataStore.notificationSettings.collectAsState(),
            notifications = dataStore.notifications.collectAsState(),
            dataStore = dataStore,
            scope = scope,
            drawerState = drawerState,
            chatReturnPeerId = chatReturnPeerId,
            currentUser = dataStore.currentUser.collectAsState(),
            pinManager = pinManager
        )()
    }
    // The dialog is composed after the drawer, over the whole shell. Opening it clears the dialog,
    // then navigates to the notification's target or to Chat if it has none.
    responseJoyNotification?.let { notification ->
        ResponseJoyMoment(
            notification = notification,
            onOpen = {
                responseJoyNotification = null
                navigateNotificationTarget(notification.targetRoute ?: Dest.Chat.route)
            },
            onDismiss = { responseJoyNotification = null }
        )
    }
}

/**
 * Marks the notification types belonging to the target destination as read, then navigates. For
 * example, opening Chat marks "chat", "message" and "request" as read. Home and routes outside
 * these four mark nothing.
 */
internal fun navigateMain(dataStore: LocalDataStore, nav: NavHostController, route: String) {
    when (route) {
        Dest.Meetings.route -> dataStore.markNotificationsRead("meeting")
        Dest.Gifts.route -> dataStore.markNotificationsRead("gift")
        Dest.Chat.route -> dataStore.markNotificationsRead("chat", "message", "request")
        Dest.Profile.route -> dataStore.markNotificationsRead("guest")
    }
    if (route == Dest.Home.route) {
        // Returns to an existing Home entry if one exists, dropping everything above it. It
        // navigates fresh only when Home is not on the back stack.
        val poppedToHome = nav.popBackStack(Dest.Home.route, inclusive = false, saveState = false)
        if (!poppedToHome) nav.navigate(Dest.Home.route) {
            launchSingleTop = true
            restoreState = false
        }
    } else {
        // Pops back to Home first, so Back from any main destination lands on Home. Saved state is
        // neither kept nor restored, so each visit starts fresh.
        nav.navigate(route) {
            popUpTo(Dest.Home.route) { inclusive = false; saveState = false }
            launchSingleTop = true
            restoreState = false
        }
    }
}

/**
 * drawerState.close() suspends until the drawer has closed, so navigation happens only after the
 * close animation.
 */
internal fun navigateFromDrawer(scope: CoroutineScope, drawerState: DrawerState, nav: NavHostController, route: String) {
    scope.launch {
        drawerState.close()
        nav.navigate(route) { launchSingleTop = true }
    }
}

/**
 * Returns the first match in list order. eventKey falls back to the notification id, and only
 * unread conversation-type notifications ("message", "chat", "request") whose key differs from
 * lastEventKey qualify.
 */
internal fun nextResponseJoy(
    notifications: List<AppNotification>,
    lastEventKey: String?
): AppNotification? = notifications.firstOrNull { notification ->
    val eventKey = notification.eventKey ?: notification.id
    !notification.isRead &&
        notification.type in setOf("message", "chat", "request") &&
        eventKey != lastEventKey
}

@Composable
private fun ResponseJoyMoment(
    notification: AppNotification,
    onOpen: () -> Unit,
    onDismiss: () -> Unit
) {
    // Turning off the platform default width lets the backdrop Box fill the whole screen instead
    // of a dialog-sized window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShyColors.deepViolet.copy(alpha = 0.82f))
                .padding(horizontal = 26.dp),
            contentAlignment = Alignment.Center
        ) {
            SignalPane(
                modifier = Modifier.fillMaxWidth(),
                tone = SignalPaneTone.Ink,
                contentPadding = PaddingValues(28.dp)
            ) {
                // ResponseJoyMomentContent builds the dialog body from the notification and
                // callbacks. Its invoke() then composes it inside the pane.
                with(ResponseJoyMomentContent(notification, onOpen, onDismiss)) { invoke() }
            }
        }
    }
}

@Composable
internal fun SignalDrawerRow(label: String, icon: ImageVector, badgeCount: Int = 0, danger: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (danger) ShyColors.warmCoral.copy(alpha = 0.16f) else ShyColors.warmWhite.copy(alpha = 0.07f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, tint = if (danger) ShyColors.pulsePeach else ShyColors.warmWhite.copy(alpha = 0.72f), modifier = Modifier.size(18.dp))
        }
        Text(
            label,
            color = if (danger) ShyColors.pulsePeach else ShyColors.warmWhite.copy(alpha = 0.84f),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .padding(start = 12.dp)
                .weight(1f)
        )
        if (badgeCount > 0) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(ShyColors.warmCoral),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    badgeCount.coerceAtMost(9).toString(),
                    color = ShyColors.warmWhite,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun LaunchLogoScreen() {
    // The mark and the phrase start hidden and are switched on by the effect below, so both play
    // their enter animations.
    var showMark by remember { mutableStateOf(false) }
    var showPhrase by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        showMark = true
        // The phrase fades in 620 ms after the mark, well inside ShyApp's 3000 ms intro window.
        delay(620)
        showPhrase = true
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(ShyColors.deepIris, ShyColors.night), radius = 1200f)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            AnimatedVisibility(
                visible = showMark,
                enter = fadeIn(tween(520)) + scaleIn(spring(dampingRatio = ShyMotion.SettleDamping, stiffness = ShyMotion.SettleStiffness), initialScale = 0.78f)
            ) { SignalMark(Modifier.size(96.dp)) }
            AnimatedVisibility(visible = showPhrase, enter = fadeIn(tween(720))) { LaunchThought() }
        }
    }
}

@Composable
private fun LaunchThought() {
    Text(
        "рядом · безопасно · в вашем темпе",
        color = ShyColors.warmWhite.copy(alpha = 0.72f),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 18.dp)
    )
}

@Composable
private fun SessionLoadingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(ShyColors.nightElevated, ShyColors.night), radius = 900f)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            SignalMark(modifier = Modifier.size(68.dp))
            CircularProgressIndicator(
                modifier = Modifier
                    .size(26.dp)
                    .padding(top = 8.dp),
                color = ShyColors.warmCoral,
                strokeWidth = 2.dp
            )
        }
    }
}

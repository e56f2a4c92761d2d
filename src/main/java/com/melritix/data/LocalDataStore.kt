package com.melritix.data

import android.content.Context
import com.melritix.core.network.ApiClient
import com.melritix.core.network.bodyOrApiError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Local data store. All instances share the same process-wide state flows held in the companion object.
 */
class LocalDataStore {

    // ── Current user ──────────────────────────────────────────────────────────
    private val _currentUser = sharedCurrentUser
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _balance = sharedBalance
    val balance: StateFlow<Int> = _balance.asStateFlow()

    private val _economyOperations = sharedEconomyOperations
    val economyOperations: StateFlow<List<EconomyOperation>> = _economyOperations.asStateFlow()
    private val pendingGiftOperationKeys = sharedPendingGiftOperationKeys
    private val pendingTestCreditKeys = sharedPendingTestCreditKeys

    private val chatRequests = sharedChatRequests
    val chatRequestsFlow: StateFlow<List<ChatRequest>> = chatRequests.asStateFlow()

    private val chatMessages = sharedChatMessages
    val chatMessagesFlow: StateFlow<List<ChatMessage>> = chatMessages.asStateFlow()

    private val blockedUsers = sharedBlockedUsers
    val blockedFlow: StateFlow<List<String>> = blockedUsers.asStateFlow()

    private val _gifts = sharedGifts
    val gifts: StateFlow<List<Gift>> = _gifts.asStateFlow()

    private val _guests = sharedGuests
    val guests: StateFlow<List<GuestVisit>> = _guests.asStateFlow()

    private val _meetings = sharedMeetings
    val meetings: StateFlow<List<Meeting>> = _meetings.asStateFlow()

    private val knownUsers = sharedKnownUsers

    private val _notifications = sharedNotifications
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()

    private val _notificationSettings = sharedNotificationSettings
    val notificationSettings: StateFlow<NotificationSettings> = _notificationSettings.asStateFlow()

    private val hiddenNearbyUserIds = sharedHiddenNearbyUserIds
    val hiddenNearbyUserIdsFlow: StateFlow<List<String>> = hiddenNearbyUserIds.asStateFlow()

    private val nearbyUsers = sharedNearbyUsers

    fun initialize(context: Context) {
        // Uses the application context, which outlives any Activity context passed in.
        loadNotificationState(context.applicationContext)
    }

    /**
     * Restores the saved session: returns the signed-in user, or null when no tokens are stored.
     * On failure the store is signed out; tokens are cleared only for 401/403 errors.
     */
    suspend fun restoreSession(context: Context): Result<User?> {
        val result = runCatching {
            // Notification state is loaded before any network call, so it is in place even when
            // the session check fails.
            initialize(context)
            ApiClient.initialize(context.applicationContext)
            val tokenManager = ApiClient.tokenManager(context.applicationContext)
            // Having no stored tokens is a successful result holding null, not a failure, so this
            // path never reaches the sign-out below.
            if (!tokenManager.isLoggedIn()) {
                null
            } else {
                val user = ApiClient.userApi.getMe().bodyOrApiError().toLocalUser()
                // The shared flows are updated before returning, so observers see the user by the
                // time the caller gets the result.
                setAuthenticatedUser(user)
                user
            }
        }
        // A failure whose message contains "401" or "403" clears the stored tokens. Any other
        // failure, such as a network error, keeps them so a later call can retry. Both cases sign
        // out, and the original failure is still returned to the caller.
        result.exceptionOrNull()?.let { error ->
            if (error.message?.contains("401") == true || error.message?.contains("403") == true) {
                ApiClient.tokenManager(context.applicationContext).clearTokens()
            }
            signOut()
        }
        return result
    }

    private companion object {
        /**
         * These are persisted key names. Renaming one leaves any value already saved under the old
         * name unread.
         */
        const val NOTIFICATION_PREFS = "shysignal_notifications"
        const val KEY_NOTIFICATIONS = "notifications"
        const val KEY_NOTIFICATION_KEYS = "notification_keys"
        const val KEY_NOTIFICATION_SETTINGS = "notification_settings"
        const val KEY_KNOWN_MESSAGE_IDS = "known_message_ids"
        const val KEY_KNOWN_CHAT_IDS = "known_chat_ids"
        const val KEY_KNOWN_MEETING_IDS = "known_meeting_ids"
        const val KEY_KNOWN_GUEST_KEYS = "known_guest_keys"
        const val KEY_KNOWN_GIFT_IDS = "known_gift_ids"
        const val KEY_DISMISSED_NOTIFICATION_KEYS = "dismissed_notification_keys"
        const val KEY_INCOMING_BLOCK_KEYS = "incoming_block_keys"
        const val KEY_NOTIFICATION_SCHEMA_VERSION = "notification_schema_version"
        const val NOTIFICATION_SCHEMA_VERSION = 2
        private var sharedAppContext: Context? = null

        /**
         * Every instance field points at these flows, so all LocalDataStore instances read and
         * write the same state. Changes made through one instance are visible through every other,
         * and the values persist until the process ends.
         */
        private val sharedCurrentUser = MutableStateFlow<User?>(null)
        private val sharedBalance = MutableStateFlow(0)
        private val sharedEconomyOperations = MutableStateFlow<List<EconomyOperation>>(emptyList())
        /**
         * These are plain maps rather than flows because nothing observes them. ConcurrentHashMap
         * lets several threads update them at once.
         */
        private val sharedPendingGiftOperationKeys = ConcurrentHashMap<String, String>()
        private val sharedPendingTestCreditKeys = ConcurrentHashMap<Int, String>()
        private val sharedChatRequests = MutableStateFlow<List<ChatRequest>>(emptyList())
        private val sharedChatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
        private val sharedBlockedUsers = MutableStateFlow<List<String>>(emptyList())
        private val sharedGifts = MutableStateFlow<List<Gift>>(emptyList())
        private val sharedNearbyUsers = MutableStateFlow<List<User>>(emptyList())
        private val sharedKnownUsers = MutableStateFlow<Map<String, User>>(emptyMap())
        private val sharedMeetings = MutableStateFlow<List<Meeting>>(emptyList())
        private val sharedNotifications = MutableStateFlow<List<AppNotification>>(emptyList())
        private val sharedNotificationSettings = MutableStateFlow(NotificationSettings())
        private val sharedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedDismissedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedIncomingBlockKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownGiftIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownGuestKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMeetingIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownChatIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMessageIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedHiddenNearbyUserIds = MutableStateFlow<List<String>>(emptyList())
        private val sharedGuests = MutableStateFlow<List<GuestVisit>>(emptyList())
        private val sharedOutgoingProfileViews = MutableStateFlow<List<GuestVisit>>(emptyList())
    }

}

package com.melritix.data

import com.melritix.core.network.ApiClient
import com.melritix.core.network.SendMessageRequest
import com.melritix.core.network.bodyOrApiError
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 10 of 12 of the class LocalDataStore. It holds chat message sending,
// lookup of a known user by id, sign-out, and marking notifications as read.
// Members used here and declared in other parts:
//   private val sharedCurrentUser: MutableStateFlow<User?>
//   private val sharedBalance: MutableStateFlow<Int>
//   private val sharedEconomyOperations: MutableStateFlow<List<EconomyOperation>>
//   private val sharedPendingGiftOperationKeys: ConcurrentHashMap<String, String>
//   private val sharedPendingTestCreditKeys: ConcurrentHashMap<Int, String>
//   private val sharedChatRequests: MutableStateFlow<List<ChatRequest>>
//   private val sharedChatMessages: MutableStateFlow<List<ChatMessage>>
//   private val sharedBlockedUsers: MutableStateFlow<List<String>>
//   private val sharedGifts: MutableStateFlow<List<Gift>>
//   private val sharedNearbyUsers: MutableStateFlow<List<User>>
//   private val sharedKnownUsers: MutableStateFlow<Map<String, User>>
//   private val sharedMeetings: MutableStateFlow<List<Meeting>>
//   private val sharedNotifications: MutableStateFlow<List<AppNotification>>
//   private val sharedHiddenNearbyUserIds: MutableStateFlow<List<String>>
//   private val sharedGuests: MutableStateFlow<List<GuestVisit>>
//   private val sharedNotificationKeys: MutableStateFlow<Set<String>> (companion object)
//   private val sharedDismissedNotificationKeys: MutableStateFlow<Set<String>> (companion object)
//   private val sharedIncomingBlockKeys: MutableStateFlow<Set<String>> (companion object)
//   private fun stableEventKey(notification: AppNotification): String
//   private fun persistNotificationState()
//   private fun parseServerDate(value: String): Date?
//   private fun containsProfanity(text: String): Boolean
class LocalDataStore {
    private val _currentUser: MutableStateFlow<User?> = sharedCurrentUser
    private val _balance: MutableStateFlow<Int> = sharedBalance
    private val _economyOperations: MutableStateFlow<List<EconomyOperation>> = sharedEconomyOperations
    private val chatRequests: MutableStateFlow<List<ChatRequest>> = sharedChatRequests
    private val chatMessages: MutableStateFlow<List<ChatMessage>> = sharedChatMessages
    private val blockedUsers: MutableStateFlow<List<String>> = sharedBlockedUsers
    private val _gifts: MutableStateFlow<List<Gift>> = sharedGifts
    private val _guests: MutableStateFlow<List<GuestVisit>> = sharedGuests
    private val _meetings: MutableStateFlow<List<Meeting>> = sharedMeetings
    private val knownUsers: MutableStateFlow<Map<String, User>> = sharedKnownUsers
    private val _notifications: MutableStateFlow<List<AppNotification>> = sharedNotifications
    private val hiddenNearbyUserIds: MutableStateFlow<List<String>> = sharedHiddenNearbyUserIds
    private val nearbyUsers: MutableStateFlow<List<User>> = sharedNearbyUsers
    private val pendingGiftOperationKeys: ConcurrentHashMap<String, String> = sharedPendingGiftOperationKeys
    private val pendingTestCreditKeys: ConcurrentHashMap<Int, String> = sharedPendingTestCreditKeys

    suspend fun sendChatMessage(chatId: String, text: String): Result<Unit> {
        val sender = _currentUser.value ?: return Result.failure(Exception("Пользователь не авторизован"))
        val chat = chatRequests.value.firstOrNull { it.id == chatId && it.status == "ACCEPTED" }
            ?: return Result.failure(Exception("Чат ещё не активен"))
        val clean = text.trim()
        if (clean.isBlank()) return Result.failure(Exception("Сообщение пустое"))
        // Length is checked after trimming, so surrounding whitespace doesn't count toward the
        // 500-character limit.
        if (clean.length > 500) return Result.failure(Exception("Сообщение слишком длинное"))
        if (containsProfanity(clean)) return Result.failure(Exception("Сообщение содержит запрещённые слова"))
        // The message is kept locally even when the server call fails; server values win when present.
        val uploaded = runCatching {
            // Any failure here becomes null rather than an error result.
            bodyOrApiError(ApiClient.chatsApi.sendMessage(chatId, SendMessageRequest(clean)))
        }.getOrNull()
        // When upload fails, the message gets a random UUID, the sender's id, the trimmed text and
        // the local time. An unparseable server date also falls back to the local time.
        chatMessages.value = chatMessages.value + ChatMessage(
            uploaded?.id ?: UUID.randomUUID().toString(),
            chat.id,
            uploaded?.senderId ?: sender.id,
            uploaded?.text ?: clean,
            uploaded?.createdAt?.let(::parseServerDate) ?: Date(),
        )
        // Success is returned once the checks pass, even if the server call failed.
        return Result.success(Unit)
    }

    /**
     * Sources are tried in a fixed order, and the first match wins. Fuller records such as the
     * current user, nearby users, meetings and the cache come before users rebuilt from chats,
     * gifts or guests.
     */
    private fun findKnownUser(userId: String): User? =
        _currentUser.value?.takeIf { it.id == userId }
            ?: nearbyUsers.value.firstOrNull { it.id == userId }
            ?: _meetings.value.firstOrNull { it.user.id == userId }?.user
            ?: knownUsers.value[userId]
            ?: chatRequests.value.firstOrNull { it.senderId == userId || it.recipientId == userId }?.let { chat ->
                User(
                    id = userId,
                    nickname = chat.otherNickname?.takeIf(String::isNotBlank)
                        ?: "Пользователь ${userId.take(4)}",
                    avatarUrl = chat.otherAvatarUrl,
                    bio = if (chat.status == "ACCEPTED") "Есть активный чат" else "Был запрос на общение",
                    photos = listOfNotNull(chat.otherAvatarUrl),
                    isContact = true,
                )
            }
            ?: _gifts.value.firstOrNull { it.senderId == userId || it.recipientId == userId }?.let { gift ->
                val fromReceived = gift.senderId == userId
                // When the user is the gift's sender, the sender fields are used, and otherwise
                // the recipient fields. With no usable name, id "a1b2c3" gives "Пользователь
                // a1b2". An id shorter than four characters is used whole.
                User(
                    id = userId,
                    nickname = (if (fromReceived) gift.senderName else gift.recipientName)?.takeIf(String::isNotBlank)
                        ?: "Пользователь ${userId.take(4)}",
                    avatarUrl = if (fromReceived) gift.senderAvatarUrl else gift.recipientAvatarUrl,
                    bio = "Есть история подарков",
                    photos = listOfNotNull(if (fromReceived) gift.senderAvatarUrl else gift.recipientAvatarUrl),
                    isContact = true,
                )
            }
            ?: _guests.value.firstOrNull { it.visitorId == userId }?.let { guest ->
                User(id = guest.visitorId, nickname = guest.nickname, avatarUrl = guest.avatarUrl)
            }

    /**
     * Every field here points at a shared flow or map, so signing out through any instance clears
     * the state that all instances see.
     */
    fun signOut() {
        _currentUser.value = null
        _balance.value = 0
        _economyOperations.value = emptyList()
        pendingGiftOperationKeys.clear()
        pendingTestCreditKeys.clear()
        chatRequests.value = emptyList()
        chatMessages.value = emptyList()
        blockedUsers.value = emptyList()
        _gifts.value = emptyList()
        _guests.value = emptyList()
        _meetings.value = emptyList()
        _notifications.value = emptyList()
        sharedNotificationKeys.value = emptySet()
        sharedDismissedNotificationKeys.value = emptySet()
        sharedIncomingBlockKeys.value = emptySet()
        // Runs only after the three key sets above are emptied, so the stored notification state
        // is empty too.
        persistNotificationState()
        hiddenNearbyUserIds.value = emptyList()
    }

    fun markNotificationsRead() {
        // Keys are added to the dismissed set, not swapped for it, so earlier dismissals stay. The
        // keys are taken from the list before the isRead copy replaces it.
        sharedDismissedNotificationKeys.value += _notifications.value.map(::stableEventKey)
        _notifications.value = _notifications.value.map { it.copy(isRead = true) }
        // Saves only after both the key set and the list have changed.
        persistNotificationState()
    }
}

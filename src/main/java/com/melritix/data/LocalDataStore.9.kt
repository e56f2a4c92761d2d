package com.melritix.data

import com.melritix.core.network.ApiClient
import com.melritix.core.network.bodyOrApiError
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of LocalDataStore, part 9 of 12. It holds the server refresh of chats and
// chat messages, and the known-id sets they use. Members declared in other parts that this code uses:
//   companion: val sharedCurrentUser: MutableStateFlow<User?>
//   companion: val sharedChatRequests: MutableStateFlow<List<ChatRequest>>
//   companion: val sharedChatMessages: MutableStateFlow<List<ChatMessage>>
//   private fun addNotification(type: String, title: String, text: String, targetRoute: String, sourceKey: String)
//   private fun persistNotificationState()
//   private fun parseServerDate(value: String): Date
class LocalDataStore {
    private val _currentUser: MutableStateFlow<User?> = sharedCurrentUser
    private val chatRequests: MutableStateFlow<List<ChatRequest>> = sharedChatRequests
    private val chatMessages: MutableStateFlow<List<ChatMessage>> = sharedChatMessages

    /**
     * Merges the active chats the server reports into [chatRequests] and
     * reloads [chatMessages] from the history of every chat the server
     * returns. Notifications for new requests, chats and messages are only
     * posted once the matching set of known ids was already filled.
     */
    suspend fun refreshChatsFromServer(): Result<Unit> = runCatching {
        // With no current user this succeeds without doing anything.
        val me = _currentUser.value ?: return@runCatching
        val previousRequests = chatRequests.value
        // Snapshots are taken before the sets grow below, so the notification filters compare
        // against the ids known before this refresh.
        val previousChatIds = sharedKnownChatIds.value
        val previousMessageIds = sharedKnownMessageIds.value
        // An empty set marks a first fill: ids are recorded without notifying. If the server
        // returns nothing, the set stays empty and the next run is again a baseline.
        val baselineChats = previousChatIds.isEmpty()
        val baselineMessages = previousMessageIds.isEmpty()
        // A failure here ends the refresh as a failed Result before any state changes.
        val serverChats = bodyOrApiError(ApiClient.chatsApi.chats())
        val acceptedChats = serverChats
            .filter { it.status == "active" }
            .map { dto ->
                ChatRequest(
                    id = dto.id,
                    fromUserId = me.id,
                    toUserId = dto.otherUserId,
                    status = "ACCEPTED",
                    message = "",
                    otherName = dto.otherNickname,
                    otherAvatarUrl = dto.otherAvatarUrl
                )
            }
        // Server chats replace local entries with the same id, and local entries the server omits,
        // such as pending requests, are kept. Local {a PENDING, b} plus server {b, c} gives [b, c,
        // a].
        val merged = (acceptedChats + chatRequests.value.filter { old -> acceptedChats.none { it.id == old.id } })
            .distinctBy { it.id }
        chatRequests.value = merged
        // Known ids only ever grow; none is removed here.
        sharedKnownChatIds.value = sharedKnownChatIds.value + merged.map { it.id }
        persistNotificationState()
        if (!baselineChats) {
            merged
                .filter { request ->
                    request.status == "PENDING" && previousRequests.none { old -> old.id == request.id }
                }
                .forEach { request ->
                    addNotification("request", "Новый запрос", "Есть новый запрос на общение", "chat", request.id)
                }
        }
        // Stay quiet while no chat ids were known yet.
        if (!baselineChats) {
            acceptedChats
                .filter { it.id !in previousChatIds }
                .forEach { request ->
                    addNotification("chat", "Чат открыт", "Теперь можно написать сообщение", "chat", request.id)
                }
        }
        // A chat whose history fails to load contributes no messages.
        val allMessages = serverChats.flatMap { dto ->
            runCatching { bodyOrApiError(ApiClient.chatsApi.messages(dto.id)) }.getOrDefault(emptyList())
        }
        val messages = allMessages
            .map { dto ->
                ChatMessage(
                    id = dto.id,
                    chatId = dto.chatId,
                    senderId = dto.senderId,
                    text = dto.text,
                    date = parseServerDate(dto.createdAt)
                )
            }
        // The message list is replaced, not merged, so a chat whose history failed shows no
        // messages until a later refresh.
        chatMessages.value = messages.sortedBy { it.date }
        sharedKnownMessageIds.value = sharedKnownMessageIds.value + messages.map { it.id }
        persistNotificationState()
        if (!baselineMessages) {
            messages
                .filter { message -> message.id !in previousMessageIds && message.senderId != me.id }
                .forEach { message ->
                    addNotification("message", "Новое сообщение", message.text.take(80), "chat", message.id)
                }
        }
    }

    private companion object {
        val sharedKnownChatIds = MutableStateFlow<Set<String>>(emptySet())
        val sharedKnownMessageIds = MutableStateFlow<Set<String>>(emptySet())
    }
}

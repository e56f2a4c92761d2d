package com.melritix.data

import com.melritix.core.network.ApiClient
import com.melritix.core.network.BlockCreateRequest
import com.melritix.core.network.bodyOrApiError
import kotlinx.coroutines.flow.MutableStateFlow

// This file is an excerpt of LocalDataStore. It holds the block, unblock, gift and
// chat-request status operations, which read and update the shared state flows.
// Members used here but declared in other parts of the class:
//   private val sharedChatRequests: MutableStateFlow<List<ChatRequest>>
//   private val sharedBlockedUsers: MutableStateFlow<List<String>>
//   private val sharedNearbyUsers: MutableStateFlow<List<User>>
//   private val sharedKnownUsers: MutableStateFlow<Map<String, User>>
//   private val sharedHiddenNearbyUserIds: MutableStateFlow<List<String>>
//   suspend fun sendGift(recipientId: String, giftType: String, price: Int): Result<String>
//   private fun findKnownUser(userId: String): User?
//   private fun addNotification(type: String, title: String, text: String, targetRoute: String, sourceKey: String)
//   private fun <T, K> List<T>.distinctByNewest(selector: (T) -> K): List<T>
//   private fun BlockProfileDto.toLocalUser(statusText: String): User
class LocalDataStore {
    private val nearbyUsers = sharedNearbyUsers
    private val chatRequests = sharedChatRequests
    private val blockedUsers = sharedBlockedUsers
    private val knownUsers = sharedKnownUsers
    private val hiddenNearbyUserIds = sharedHiddenNearbyUserIds

    suspend fun sendFreeGift(recipientId: String): Result<String> = sendGift(recipientId, "Привет", price = 0)

    suspend fun blockUser(userIdToBlock: String): Result<Unit> {
        val user = findKnownUser(userIdToBlock)
        if (user != null) {
            knownUsers.value = knownUsers.value + (user.id to user)
        }
        // A failed server call is caught and ignored; local state below is updated either way, and
        // the method always returns success.
        runCatching {
            ApiClient.blocksApi.block(BlockCreateRequest(userIdToBlock)).bodyOrApiError()
        }
        // distinct keeps a repeated block from adding the same id twice.
        blockedUsers.value = blockedUsers.value.plus(userIdToBlock).distinct()
        hiddenNearbyUserIds.value = hiddenNearbyUserIds.value.plus(userIdToBlock).distinct()
        nearbyUsers.value = nearbyUsers.value.filterNot { it.id == userIdToBlock }
        return Result.success(Unit)
    }

    suspend fun unblockUser(userIdToUnblock: String): Result<Unit> {
        runCatching {
            ApiClient.blocksApi.unblock(userIdToUnblock).bodyOrApiError()
        }
        blockedUsers.value = blockedUsers.value.filterNot { it == userIdToUnblock }
        hiddenNearbyUserIds.value = hiddenNearbyUserIds.value.filterNot { it == userIdToUnblock }
        // Only users still held in knownUsers go back to the nearby list; distinctByNewest keeps
        // one entry per id.
        knownUsers.value[userIdToUnblock]?.let { user ->
            nearbyUsers.value = nearbyUsers.value.plus(user).distinctByNewest { it.id }
        }
        return Result.success(Unit)
    }

    suspend fun refreshBlocksFromServer(): Result<Unit> = runCatching {
        val dto = ApiClient.blocksApi.blocks().bodyOrApiError()
        // Replaces the local blocked list with the server's; hiddenNearbyUserIds is not changed
        // here.
        blockedUsers.value = dto.blocked.map { it.userId }
        dto.blocked.forEach { blocked ->
            knownUsers.value = knownUsers.value + (blocked.userId to blocked.toLocalUser("Заблокирован"))
        }
        dto.blockedBy.forEach { blocker ->
            knownUsers.value = knownUsers.value + (blocker.userId to blocker.toLocalUser("Ограничил(а) общение"))
            // createdAt is part of the key, so a new block by the same user after an unblock gets
            // a new key and a new notification.
            val notificationKey = "blocked_by:${blocker.userId}:${blocker.createdAt}"
            // The key is checked before the notification is added, so later refreshes do not
            // repeat it.
            if (notificationKey !in sharedIncomingBlockKeys.value) {
                sharedIncomingBlockKeys.value = sharedIncomingBlockKeys.value + notificationKey
                addNotification(
                    type = "chat",
                    title = "Вас заблокировали",
                    text = "${blocker.nickname} ограничил(а) общение. Чат и поиск рядом с этим пользователем скрыты.",
                    targetRoute = "chat",
                    sourceKey = notificationKey
                )
            }
        }
    }

    suspend fun updateChatRequestStatus(requestId: String, status: String): Result<Unit> {
        // This changes local state only, and an unknown requestId leaves the list unchanged.
        chatRequests.value = chatRequests.value.map { request ->
            if (request.id == requestId) request.copy(status = status) else request
        }
        return Result.success(Unit)
    }

    companion object {
        // Keys of incoming block notifications already shown, so each block is announced once
        private val sharedIncomingBlockKeys = MutableStateFlow<Set<String>>(emptySet())
    }
}

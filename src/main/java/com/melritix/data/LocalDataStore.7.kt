package com.melritix.data

import android.content.Context
import com.melritix.core.network.ApiClient
import com.melritix.core.network.SendGiftRequest
import com.melritix.core.network.UpdateMeRequest
import com.melritix.core.network.bodyOrApiError
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

class LocalDataStore {
    private val nearbyUsers = sharedNearbyUsers
    private val _meetings = sharedMeetings
    private val _currentUser = sharedCurrentUser
    private val _balance = sharedBalance
    private val pendingGiftOperationKeys = sharedPendingGiftOperationKeys

    fun replaceNearbyUsers(users: List<User>) {
        nearbyUsers.value = users
        val previous = _meetings.value.associateBy { it.user.id }
        val now = Date()
        // Fresh meetings come before stored ones, and grouping by user keeps the latest
        // lastSeenAt. Users gone from the list keep their old meeting. Only users without a
        // previous meeting trigger a notification.
        _meetings.value = (
            users.map { user -> previous[user.id]?.copy(user = user, lastSeenAt = now) ?: Meeting("live-${user.id}", user, "ble", now, now).also { addNotification("meeting", "Кто-то рядом", "Рядом появилась анкета ${user.nickname}", "home", "live-${user.id}") } } +
                _meetings.value
            )
            .groupBy { it.user.id }
            .map { (_, items) -> items.maxBy { it.lastSeenAt.time } }
            .sortedByDescending { it.lastSeenAt.time }
    }

    suspend fun updateVisibility(context: Context, isVisible: Boolean): Result<Unit> {
        // Any exception, including one from initialization, is captured here and leads to the
        // local fallback.
        val remote = runCatching {
            ApiClient.initialize(context.applicationContext)
            val updated = bodyOrApiError(ApiClient.userApi.updateMe(UpdateMeRequest(isVisible = isVisible)))
            setAuthenticatedUser(updated.toLocalUser())
        }
        // When the server update fails, only the local user is updated.
        return if (remote.isSuccess) remote else updateVisibility(isVisible)
    }

    suspend fun updateVisibility(isVisible: Boolean): Result<Unit> {
        val currentUser = _currentUser.value
            ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = currentUser.copy(isVisible = isVisible)
        return Result.success(Unit)
    }

    suspend fun sendGift(
        recipientId: String,
        giftType: String,
        price: Int
    ): Result<String> = runCatching {
        val currentUser = _currentUser.value
            ?: error("Пользователь не авторизован")
        // The same operation key is reused for an identical gift until it has been sent.
        val operationScope = "${currentUser.id}:$recipientId:$giftType:${price.coerceAtLeast(0)}"
        val operationId = pendingGiftOperationKeys.getOrPut(operationScope) {
            "android:${UUID.randomUUID()}"
        }
        val response = bodyOrApiError(
            ApiClient.giftsApi.sendGift(
                SendGiftRequest(
                    recipientId,
                    giftType,
                    price.coerceAtLeast(0),
                    operationId,
                ),
            ),
        )
        // Removed only after a successful response. If the call throws, the key stays, so retrying
        // the same gift reuses it.
        pendingGiftOperationKeys.remove(operationScope)
        _balance.value = response.senderBalance
        _currentUser.value = currentUser.copy(hearts = response.senderBalance)
        refreshReceivedGifts()
        refreshChatsFromServer()
        refreshEconomy()
        response.id
    }

}

package com.melritix.data

import com.melritix.core.network.ApiClient
import com.melritix.core.network.bodyOrApiError
import java.util.Date

class LocalDataStore {
    private val _currentUser = sharedCurrentUser
    private val _gifts = sharedGifts

    suspend fun markProfileViewed(userId: String): Result<Unit> = runCatching {
        val visitor = _currentUser.value
        // Recording is skipped without a signed-in user or when viewing one's own profile, so no
        // local entry and no server call happen then.
        if (visitor != null && visitor.id != userId) {
            // Entries are deduplicated per visitor and owner pair, so repeat visits leave one
            // entry for that pair.
            sharedOutgoingProfileViews.value = (sharedOutgoingProfileViews.value + GuestVisit(
                visitorId = visitor.id,
                profileOwnerId = userId,
                visitorName = visitor.nickname,
                visitorAvatarUrl = visitor.avatarUrl,
                visitedAt = Date()
            )).distinctByNewest { "${it.visitorId}:${it.profileOwnerId}" }
            // A failed server call is swallowed here: the local visit stays recorded and the outer
            // result is still success.
            kotlin.runCatching {
                ApiClient.presenceApi.markProfileView(userId).bodyOrApiError()
            }
        }
    }

    suspend fun refreshReceivedGifts(): Result<Unit> = runCatching {
        // With no current user this returns success without fetching anything.
        val userId = _currentUser.value?.id ?: return@runCatching
        val incomingGifts = ApiClient.giftsApi.history().bodyOrApiError().map { dto ->
            Gift(
                id = dto.id,
                senderId = dto.senderId,
                recipientId = dto.recipientId,
                giftType = dto.giftType,
                price = dto.price,
                cashback = dto.cashback,
                message = dto.message,
                senderName = dto.senderNickname,
                senderAvatarUrl = dto.senderAvatarUrl,
                recipientName = dto.recipientNickname,
                recipientAvatarUrl = dto.recipientAvatarUrl,
                sentAt = parseServerDate(dto.createdAt)
            )
        }
        // A failure reloading the user is ignored and does not fail the gift refresh.
        kotlin.runCatching {
            setAuthenticatedUser(ApiClient.userApi.getMe().bodyOrApiError().toLocalUser())
        }
        // Incoming gifts are replaced wholesale by server history; only gifts not addressed to
        // this user are kept locally.
        val sentGifts = _gifts.value.filter { it.recipientId != userId }
        val previousGiftIds = sharedKnownGiftIds.value
        // Read before the known ids are extended below, otherwise every gift would count as
        // already known.
        val hadHistory = previousGiftIds.isNotEmpty()
        val mergedGifts = (sentGifts + incomingGifts).distinctByNewest { it.id }
        _gifts.value = mergedGifts
        sharedKnownGiftIds.value = sharedKnownGiftIds.value + mergedGifts.map { it.id }
        persistNotificationState()
        mergedGifts
            .filter { it.recipientId == userId && it.id !in previousGiftIds }
            // No notifications on the first sync, when no gift ids are known yet.
            .takeIf { hadHistory }
            .orEmpty()
            .forEach { gift ->
                addNotification(
                    type = "gift",
                    title = "Новый подарок",
                    text = if (gift.price > 0) {
                        "${gift.senderName ?: "Кто-то рядом"} отправил(а) платный подарок, кешбэк ${gift.price / 10} Shy"
                    } else {
                        "${gift.senderName ?: "Кто-то рядом"} отправил(а) подарок"
                    },
                    targetRoute = "received",
                    sourceKey = gift.id
                )
            }
    }
}

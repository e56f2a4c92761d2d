/*
 * Immutable chat request linking two user ids and a gift; every field has a default, so status
 * starts as "PENDING" and createdAt at construction.
 */
package com.melritix.data

import java.util.Date

data class ChatRequest(
    val id: String = "",
    val senderId: String = "",
    val recipientId: String = "",
    val status: String = "PENDING",
    val giftId: String = "",
    val message: String = "",
    val otherNickname: String? = null,
    val otherAvatarUrl: String? = null,
    val createdAt: Date = Date(),
)

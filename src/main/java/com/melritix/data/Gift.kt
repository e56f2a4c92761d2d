/*
 * Immutable record of a gift between two user ids, with price, cashback and optional names and
 * avatars for both sides; every field has a default.
 */
package com.melritix.data

import java.util.Date

data class Gift(
    val id: String = "",
    val senderId: String = "",
    val recipientId: String = "",
    val giftType: String = "",
    val price: Int = 0,
    val cashback: Int = 0,
    val message: String? = null,
    val senderName: String? = null,
    val senderAvatarUrl: String? = null,
    val recipientName: String? = null,
    val recipientAvatarUrl: String? = null,
    val createdAt: Date = Date(),
)

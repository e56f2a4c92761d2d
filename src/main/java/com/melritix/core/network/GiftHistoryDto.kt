/*
 * Describes one gift entry from a history list, with Gson mapping snake_case keys such as
 * sender_id and gift_type onto the properties.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Sender nickname is required while recipient name and avatar are nullable; price and cashback are
 * plain Int amounts.
 */
data class GiftHistoryDto(
    val id: String,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("recipient_id") val recipientId: String,
    @SerializedName("sender_nickname") val senderNickname: String,
    @SerializedName("sender_avatar_url") val senderAvatarUrl: String? = null,
    @SerializedName("recipient_nickname") val recipientNickname: String? = null,
    @SerializedName("recipient_avatar_url") val recipientAvatarUrl: String? = null,
    @SerializedName("gift_type") val giftType: String,
    val price: Int,
    val cashback: Int = 0,
    val message: String? = null,
    @SerializedName("created_at") val createdAt: String
)

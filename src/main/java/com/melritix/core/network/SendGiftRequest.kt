package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * DTOs do flow de envio de gift.
 */

data class SendGiftRequest(
    @SerializedName("recipient_id")
    val recipientId: String,
    @SerializedName("gift_type")
    val giftType: String,
    val price: Int,
    @SerializedName("idempotency_key")
    val idempotencyKey: String,
    val message: String? = null,
)

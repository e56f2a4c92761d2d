/*
 * Gson model of the reply to a gift send: the sender's new balance plus optional recipient-side
 * results.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class SendGiftResponse(
    val id: String,
    @SerializedName("sender_balance")
    val senderBalance: Int,
    @SerializedName("recipient_balance")
    val recipientBalance: Int? = null,
    @SerializedName("recipient_cashback")
    val recipientCashback: Int = 0,
    @SerializedName("chat_id")
    val chatId: String? = null,
)

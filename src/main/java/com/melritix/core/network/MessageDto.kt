/*
 * Chat message parsed by Gson; snake_case JSON keys map to camelCase properties, and created_at
 * stays an unparsed string.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: String,
    @SerializedName("chat_id") val chatId: String,
    @SerializedName("sender_id") val senderId: String,
    val text: String,
    @SerializedName("created_at") val createdAt: String,
)

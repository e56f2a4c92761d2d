/*
 * Plain message record tied to a chat by chatId, timestamped with java.util.Date.
 */
package com.melritix.data

import java.util.Date

data class ChatMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String,
    val createdAt: Date
)

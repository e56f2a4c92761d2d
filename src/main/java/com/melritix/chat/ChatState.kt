package com.melritix.chat

import com.melritix.data.ChatMessage
import com.melritix.data.ChatRequest

/**
 * Состояние экрана чатов.
 */
data class ChatState(
    val chatRequests: List<ChatRequest> = emptyList(),
    val activeChats: List<ChatRequest> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val currentUserId: String? = null,
    val blockedUsers: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null
)

/*
 * Keeps the chat screen's state in one StateFlow. Four collectors started in init copy the data
 * store's request, blocked-user, message and current-user flows into it. Accept, reject, block and
 * unblock each launch a coroutine that calls the data store and, on success, patch the local state
 * at once. Failures are written to the error field until clearError resets it. Every write
 * replaces the state with a copy, so fields an update does not touch keep their values.
 */
package com.melritix.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.data.LocalDataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    /**
     * Each view model builds its own LocalDataStore, and every read and write below goes through
     * this one instance.
     */
    private val dataStore = LocalDataStore()

    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    init {
        // Initial one-shot refresh from the server
        viewModelScope.launch {
            dataStore.refreshChatsFromServer()
        }

        viewModelScope.launch {
            // Each emission splits the full request list by status. For example, [A PENDING, B
            // ACCEPTED, C REJECTED] gives chatRequests [A] and activeChats [B], so any other
            // status appears in neither list.
            dataStore.chatRequestsFlow.collect { requests ->
                val pending = requests.filter { it.status == "PENDING" }
                val accepted = requests.filter { it.status == "ACCEPTED" }
                // Both lists are replaced as a whole, so the local patches made by the action
                // methods last only until the next emission.
                _state.value = _state.value.copy(
                    chatRequests = pending,
                    activeChats = accepted,
                )
            }
        }

        viewModelScope.launch {
            dataStore.blockedFlow.collect { blocked ->
                _state.value = _state.value.copy(
                    blockedUsers = blocked,
                )
            }
        }

        // Observe chat messages from the data layer.
        viewModelScope.launch {
            dataStore.chatMessagesFlow.collect { messages ->
                _state.value = _state.value.copy(messages = messages)
            }
        }

        // Track the current user's ID.
        viewModelScope.launch {
            // A null user clears currentUserId.
            dataStore.currentUser.collect { user ->
                _state.value = _state.value.copy(currentUserId = user?.id)
            }
        }
    }

    fun acceptChatRequest(requestId: String) {
        viewModelScope.launch {
            try {
                // On success, the request is marked ACCEPTED inside the pending list, moved into
                // activeChats and then filtered out of the pending list.
                val result = dataStore.updateChatRequestStatus(requestId, "ACCEPTED")
                if (result.isSuccess) {
                    val currentRequests = _state.value.chatRequests.map {
                        if (it.id == requestId) it.copy(status = "ACCEPTED") else it
                    }
                    // If requestId is not in chatRequests, this is null and activeChats stays as
                    // it was.
                    val accepted = currentRequests.firstOrNull { it.id == requestId }
                    val activeChats = if (accepted != null) _state.value.activeChats + accepted else _state.value.activeChats
                    val pending = currentRequests.filter { it.status == "PENDING" }
                    _state.value = _state.value.copy(
                        chatRequests = pending,
                        activeChats = activeChats
                    )
                }
                // This is null after a success, so only a failed Result sets the error; exceptions
                // thrown by the call go to the catch below.
                result.exceptionOrNull()?.let {
                    _state.value = _state.value.copy(error = it.message)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun rejectChatRequest(requestId: String) {
        viewModelScope.launch {
            try {
                val result = dataStore.updateChatRequestStatus(requestId, "REJECTED")
                if (result.isSuccess) {
                    // A rejected request is only removed from the pending list and is not added
                    // anywhere else.
                    val updatedRequests = _state.value.chatRequests.filter { it.id != requestId }
                    _state.value = _state.value.copy(chatRequests = updatedRequests)
                }
                result.exceptionOrNull()?.let {
                    _state.value = _state.value.copy(error = it.message)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun blockUser(userId: String) {
        viewModelScope.launch {
            try {
                val result = dataStore.blockUser(userId)
                if (result.isSuccess) {
                    // The blocked id is appended locally without waiting for blockedFlow to emit
                    // again.
                    val blockedUsers = _state.value.blockedUsers + userId
                    _state.value = _state.value.copy(blockedUsers = blockedUsers)

                    // Also remove blocked users from active chats
                    val updatedChats = _state.value.activeChats.filter { 
                        // Any active chat where the blocked user is either sender or recipient is
                        // dropped.
                        it.senderId != userId && it.recipientId != userId 
                    }
                    _state.value = _state.value.copy(activeChats = updatedChats)
                }
                result.exceptionOrNull()?.let {
                    _state.value = _state.value.copy(error = it.message)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun unblockUser(userId: String) {
        viewModelScope.launch {
            try {
                val result = dataStore.unblockUser(userId)
                if (result.isSuccess) {
                    // The filter removes every entry equal to userId, not just the first.
                    val blockedUsers = _state.value.blockedUsers.filter { it != userId }
                    _state.value = _state.value.copy(blockedUsers = blockedUsers)
                }
                result.exceptionOrNull()?.let {
                    _state.value = _state.value.copy(error = it.message)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message)
            }
        }
    }

    fun clearError() {
        // Runs synchronously on the caller's thread, with no coroutine.
        _state.value = _state.value.copy(error = null)
    }

    fun sendMessage(chatId: String, text: String) {
        viewModelScope.launch {
            val result = dataStore.sendChatMessage(chatId, text)
            // Nothing is added to messages here. The new message arrives only through the
            // refresh.
            if (result.isSuccess) {
                // Pull fresh data so new message shows up
                dataStore.refreshChatsFromServer()
            }
            // Only a failed send result sets the error here.
            result.exceptionOrNull()?.let {
                _state.value = _state.value.copy(error = it.message)
            }
        }
    }
}

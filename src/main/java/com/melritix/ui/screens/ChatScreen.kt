/*
 * Chat hub that reads ChatViewModel state and switches between a request-and-chat list and a
 * single conversation, choosing by the local openChatId. The open conversation is looked up in
 * activeChats on every recomposition, so it shows only while that chat is active. A peerUserId
 * from navigation selects that person's chat once it appears, and the parent learns through
 * onConversationOpenChange whether a conversation is showing. Sending, accepting, rejecting and
 * blocking go to the view model, while profile and gift navigation go back to the caller.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melritix.chat.ChatViewModel
import com.melritix.data.ChatRequest
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalCompactAction
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize

/**
 * Requests, active chats and one open conversation. With peerUserId the chat with that person
 * opens as soon as it is active.
 */
@Composable
fun ChatScreen(
    padding: PaddingValues,
    peerUserId: String? = null,
    onProfileClick: (String) -> Unit,
    onMeetClick: (String) -> Unit,
    onConversationOpenChange: (Boolean) -> Unit
) {
    val vm: ChatViewModel = viewModel()
    val state by vm.state.collectAsState()
    // Held only in this composition; null means the list is shown.
    var openChatId by remember { mutableStateOf<String?>(null) }
    val me = state.currentUserId
    // The other participant is whichever side is not me: for a chat with sender A and recipient B,
    // user A gets B and user B gets A.
    fun peerOf(chat: ChatRequest) = if (chat.senderId == me) chat.recipientId else chat.senderId
    val openChat = state.activeChats.firstOrNull { it.id == openChatId }

    // Reruns when the target peer or the active list changes, so a chat that becomes active later
    // still opens; it does nothing while a chat is open, so a manual choice is not replaced.
    LaunchedEffect(peerUserId, state.activeChats) {
        if (peerUserId != null && openChatId == null) {
            openChatId = state.activeChats.firstOrNull { peerOf(it) == peerUserId }?.id
        }
    }
    // Keyed on the boolean, so the callback fires only when a conversation opens or closes, not on
    // every message; on leaving the screen the disposal reports false.
    LaunchedEffect(openChat != null) { onConversationOpenChange(openChat != null) }
    DisposableEffect(Unit) { onDispose { onConversationOpenChange(false) } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .imePadding()
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (openChat != null) {
            val peerId = peerOf(openChat)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Going back also clears the view model's error so it does not carry over to the
                // list.
                TextButton(onClick = { openChatId = null; vm.clearError() }) { Text("Назад") }
                Text(
                    openChat.otherNickname ?: "Собеседник",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SignalCompactAction("Профиль", { onProfileClick(peerId) })
                SignalCompactAction("Подарок", { onMeetClick(peerId) })
                // Blocking closes the conversation at once by clearing openChatId.
                SignalCompactAction("Заблокировать", { vm.blockUser(peerId); openChatId = null })
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Messages of every chat sit in one list, so only this chat's are kept; keying by
                // message id keeps each item's state attached across updates.
                items(state.messages.filter { it.chatId == openChat.id }, key = { it.id }) { message ->
                    val mine = message.senderId == me
                    // My messages align right on ink panes, and the peer's align left on pearl
                    // panes.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                        SignalPane(
                            tone = if (mine) SignalPaneTone.Ink else SignalPaneTone.Pearl,
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            Text(message.text, color = if (mine) ShyColors.warmWhite else ShyColors.ink)
                        }
                    }
                }
            }
            state.error?.let { Text(it, color = ShyColors.error, style = MaterialTheme.typography.bodySmall) }
            // Keyed on the chat id, so switching conversations starts with an empty draft.
            var draft by remember(openChat.id) { mutableStateOf("") }
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("Сообщение") },
                modifier = Modifier.fillMaxWidth()
            )
            // The draft is cleared right after sendMessage is called, without waiting for its
            // outcome.
            SignalPrimaryAction(
                text = "Отправить",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    vm.clearError()
                    vm.sendMessage(openChat.id, draft)
                    draft = ""
                }
            )
        } else {
            ShyScreenHeader(title = "Общение", subtitle = "Диалог открывается подарком и ответом на него")
            state.error?.let { Text(it, color = ShyColors.error, style = MaterialTheme.typography.bodySmall) }
            // A target peer with no active chat gets a prompt that calls onMeetClick with that id.
            if (peerUserId != null && state.activeChats.none { peerOf(it) == peerUserId }) {
                SignalPane(Modifier.fillMaxWidth()) {
                    Text("Диалог с этим человеком ещё не открыт", fontWeight = FontWeight.Bold)
                    SignalCompactAction("Выбрать подарок", { onMeetClick(peerUserId) })
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                if (state.chatRequests.isNotEmpty()) {
                    item { Text("Запросы", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
                }
                // Requests and chats share one lazy list, so their keys carry distinct prefixes to
                // stay unique when ids coincide.
                items(state.chatRequests, key = { "request-${it.id}" }) { request ->
                    SignalPane(Modifier.fillMaxWidth()) {
                        Text(request.otherNickname ?: "Новый человек", fontWeight = FontWeight.Bold)
                        if (request.message.isNotBlank()) Text(request.message, color = ShyColors.inkMuted)
                        if (request.recipientId == me) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SignalCompactAction("Принять", { vm.acceptChatRequest(request.id) }, primary = true)
                                SignalCompactAction("Отклонить", { vm.rejectChatRequest(request.id) })
                            }
                        } else {
                            Text("Ждёт ответа", color = ShyColors.inkMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                item { Text("Чаты", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
                if (state.activeChats.isEmpty()) {
                    item { Text("Пока нет диалогов", color = ShyColors.inkMuted) }
                }
                // Tapping a chat opens it; the preview shows the last message of that chat from
                // state.messages, or an invitation to write first when there is none.
                items(state.activeChats, key = { "chat-${it.id}" }) { chat ->
                    SignalPane(Modifier.fillMaxWidth(), onClick = { openChatId = chat.id }) {
                        Text(chat.otherNickname ?: "Собеседник", fontWeight = FontWeight.Bold)
                        val last = state.messages.lastOrNull { it.chatId == chat.id }
                        Text(last?.text ?: "Напишите первым", color = ShyColors.inkMuted, maxLines = 1)
                    }
                }
            }
        }
    }
}

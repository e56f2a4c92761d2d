package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalPane
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * DailyPeople lists the gifts received in the last 24 hours; Collection lists all of them under a
 * summary.
 */
enum class GiftDisplayMode { Collection, DailyPeople }

@Composable
fun ReceivedGiftsScreen(
    padding: PaddingValues,
    dataStore: LocalDataStore,
    displayMode: GiftDisplayMode,
    onSenderClick: (String) -> Unit
) {
    val gifts by dataStore.gifts.collectAsState()
    val currentUser by dataStore.currentUser.collectAsState()
    LaunchedEffect(Unit) { dataStore.refreshReceivedGifts() }

    val dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
    val received = gifts
        .filter { it.recipientId == currentUser?.id }
        .filter { displayMode == GiftDisplayMode.Collection || it.createdAt.time >= dayAgo }
        .sortedByDescending { it.createdAt }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            ShyScreenHeader(
                title = if (displayMode == GiftDisplayMode.Collection) "Коллекция подарков" else "Подарки за 24 часа",
                subtitle = "Нажмите на отправителя, чтобы открыть анкету"
            )
        }
        if (displayMode == GiftDisplayMode.Collection) {
            GiftCollectionItem(received, paidCount = received.count { it.price > 0 }, totalValue = received.sumOf { it.price })
        }
        if (received.isEmpty()) {
            item {
                SignalPane(Modifier.fillMaxWidth()) { Text("Подарков пока нет", fontWeight = FontWeight.Bold) }
            }
        }
        items(received, key = { it.id }) { gift ->
            SignalPane(Modifier.fillMaxWidth(), onClick = { onSenderClick(gift.senderId) }) {
                Text(gift.senderName ?: "Кто-то рядом", fontWeight = FontWeight.Bold)
                Text(if (gift.price > 0) "${gift.giftType} · ${gift.price} Shy" else gift.giftType)
                gift.message?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                Text(
                    SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(gift.createdAt),
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/*
 * Renders the meetings list. It subscribes to the data store's meetings flow, asks the store once
 * to refresh from the server when the screen enters composition, and shows either an empty-state
 * card or a lazily built list of meeting cards. Taps go back up through lambdas: the card's header
 * row opens a profile, the secondary button sends a wave through the store, and the primary button
 * passes the user id to onMeetClick. The result of a wave is kept in a screen-local message that
 * shows as a banner above the list until the next wave replaces it.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.data.LocalDataStore
import com.melritix.data.Meeting
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalActionGroup
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The outer padding is applied first, then the screen's own horizontal and vertical padding, so
 * the two insets add up.
 */
@Composable
fun MeetingsScreen(
    padding: PaddingValues,
    dataStore: LocalDataStore,
    onProfileClick: (String) -> Unit,
    onMeetClick: (String) -> Unit
) {
    // collectAsState with no initial value needs a StateFlow, so the screen always has a current
    // list and recomposes on each emission.
    val meetings by dataStore.meetings.collectAsState()
    // Jobs launched from this scope are cancelled when the screen leaves composition, so a wave
    // still in flight is dropped along with its message update.
    val actionScope = rememberCoroutineScope()
    // Null means no banner. The value is kept with remember and not with rememberSaveable, so it
    // is lost on a configuration change.
    var actionMessage by remember { mutableStateOf<String?>(null) }

    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition. Leaving and returning triggers another refresh.
    LaunchedEffect(Unit) {
        dataStore.refreshMeetingsFromServer()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ShyScreenHeader(
            eyebrow = "Встречи",
            title = "Сигналы, которые уже пересеклись"
        )
        SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Ink) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SignalActionGroup(label = "Как работает") {
                    Text(
                        text = "Запись появляется здесь только после реального совпадения и остаётся в сигнале на сутки.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.72f)
                    )
                }
            }
        }
        // The message is never cleared. It stays until another wave overwrites it.
        actionMessage?.let {
            SignalPane(contentPadding = PaddingValues(0.dp)) {
                Text(
                    text = it,
                    modifier = Modifier.padding(12.dp),
                    color = ShyColors.calmSage
                )
            }
        }

        if (meetings.isEmpty()) {
            EmptyMeetingsCard()
        } else {
            // weight(1f) gives the list the height left below the header panes. A LazyColumn
            // inside a vertically unbounded Column would otherwise have no finite height to scroll
            // in.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying by id keeps item state attached to the same meeting when the list
                // reorders. Two meetings with the same id make LazyColumn throw, because keys must
                // be unique.
                items(meetings, key = { it.id }) { meeting ->
                    MeetingCard(
                        meeting = meeting,
                        onOpenProfile = { onProfileClick(meeting.user.id) },
                        onFreeGift = {
                            actionScope.launch {
                                try {
                                    // sendGift returns a Result, and getOrThrow turns a failure
                                    // into an exception so both outcomes meet in this try/catch.
                                    dataStore.sendGift(meeting.user.id, "wave", 0, "Помахал(а)").getOrThrow()
                                    actionMessage = "Сигнал отправлен."
                                } catch (error: Exception) {
                                    // If the exception's message is null or blank, the generic
                                    // failure text is shown. For example, an error whose message
                                    // is only spaces shows the fallback.
                                    actionMessage = error.message
                                        ?.takeIf { it.isNotBlank() }
                                        ?: "Не удалось отправить сигнал."
                                }
                            }
                        },
                        onPaidGift = {
                            onMeetClick(meeting.user.id)
                        }
                    )
                }
            }
        }
    }
}

/**
 * One card per meeting. The clickable profile row and the action buttons sit in separate rows, so
 * pressing a button never also opens the profile.
 */
@Composable
private fun MeetingCard(
    meeting: Meeting,
    onOpenProfile: () -> Unit,
    onFreeGift: () -> Unit,
    onPaidGift: () -> Unit
) {
    SignalPane(Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenProfile),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MeetingAvatar(meeting)
                // The weighted middle column takes the space left between the 64dp avatar and the
                // trailing icon, and its single-line texts end in an ellipsis when they are too
                // long.
                Column(Modifier.weight(1f)) {
                    Text(
                        meeting.user.nickname,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // meetingTime gives only the hour and minute, so the date of the meeting is
                    // not shown.
                    Text(
                        "Был(а) рядом ${meetingTime(meeting)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // An empty or whitespace-only status is replaced by the saved-for-a-day text,
                    // so the third line never shows up blank.
                    Text(
                        meeting.user.status.takeIf { it.isNotBlank() } ?: "Встреча сохранена на сутки",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Icon(Icons.Default.History, contentDescription = null, tint = ShyColors.signalViolet)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SignalSecondaryAction(
                    text = "Помахать",
                    onClick = onFreeGift,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.WavingHand
                )
                // This button sends nothing itself. It only passes the user id to onMeetClick.
                SignalPrimaryAction(
                    text = "Продолжить",
                    onClick = onPaidGift,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Favorite
                )
            }
        }
    }
}

@Composable
private fun MeetingAvatar(meeting: Meeting) {
    // The gradient is painted inside the circular clip, so it fills the circle behind the image
    // while it loads, and wherever no image is drawn.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(ShyColors.softPink, ShyColors.glowViolet))),
        contentAlignment = Alignment.Center
    ) {
        val avatarUrl = meeting.user.avatarUrl
        // Only a null URL falls back to the icon. Any non-null value is handed to the image
        // loader.
        if (avatarUrl != null) {
            // The context is read only in this branch, because the Coil request builder needs it.
            val context = LocalContext.current
            // Crop scales the image until it covers the whole 64dp box, and the clip above trims
            // it to a circle. Crossfade fades the image in once it loads.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(avatarUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(34.dp), tint = ShyColors.signalViolet)
        }
    }
}

@Composable
private fun EmptyMeetingsCard() {
    // This card is shown in place of the list, so no list space is reserved while there are no
    // meetings.
    SignalPane(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(Icons.Default.History, contentDescription = null, tint = ShyColors.signalViolet)
            Text("Встреч пока нет", fontWeight = FontWeight.Black)
            Text(
                "Пусть просто останется открытым. Встречи появятся автоматически, когда Shy засечёт пересечение рядом.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // This line is shown to users exactly as written whenever the list is empty.
            Text(
                "Финальная проверка запускается вручную на устройстве: NearbyMeetingLiveTest + два телефона + рабочий сервер.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Shown where Bluetooth meetings can't be recorded: explains how they appear on a phone.
 */
@Composable
internal fun AndroidFallbackMeetingsCard() {
    // The two Text calls go straight into the pane's content lambda with no Column of their own,
    // so how they stack depends on the layout inside SignalPane.
    SignalPane(Modifier.fillMaxWidth()) {
        Text("Встречи через Bluetooth", fontWeight = FontWeight.Bold)
        Text(
            "Включите видимость на главном экране: пересечения с людьми рядом сохранятся здесь на сутки.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A new formatter is built on every call, so no formatter instance is shared between calls.
 */
private fun meetingTime(meeting: Meeting): String {
    // The time is formatted on a 24-hour clock in the default locale and time zone. For example, a
    // last-seen time of 9:07 pm local time renders as "21:07".
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(meeting.lastSeenAt)
}

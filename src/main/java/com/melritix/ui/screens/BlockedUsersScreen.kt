/*
 * Shows the user's block list as a screen. It observes the blocked ids from LocalDataStore,
 * fetches each missing profile into a per-screen map, and renders one card per id. Cards appear
 * right away with fallback name and status, then fill in once the map gains the entry, since the
 * map is snapshot state and triggers recomposition. Tapping a card passes the id to onOpenProfile,
 * while the unblock action launches dataStore.unblockUser on a composition-scoped coroutine; the
 * list itself changes only through blockedFlow.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melritix.data.LocalDataStore
import com.melritix.data.User
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalCompactAction
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import kotlinx.coroutines.launch

@Composable
fun BlockedUsersScreen(
    padding: PaddingValues,
    dataStore: LocalDataStore,
    onOpenProfile: (String) -> Unit = {}
) {
    // Recollected on every emission, so the empty check and the list below both follow the store
    // rather than any local copy.
    val blockedIds by dataStore.blockedFlow.collectAsState()
    // Cache of fetched profiles keyed by user id; remember keeps it across recompositions, and
    // entries are only ever added, so an id that leaves and rejoins the list reuses its loaded
    // profile.
    val users = remember { mutableStateMapOf<String, User>() }
    val scope = rememberCoroutineScope()

    // Load profiles for blocked ids that are not cached yet
    LaunchedEffect(blockedIds) {
        blockedIds.forEach { id ->
            if (!users.containsKey(id)) {
                // A failed fetch stores nothing, so that id keeps its fallback text and is tried
                // again the next time blockedIds changes.
                dataStore.getUser(id).onSuccess { users[id] = it }
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ShyScreenHeader(
            title = "Границы",
            subtitle = "Ваша тишина остаётся под вашим контролем"
        )
        SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Ink) {
            Text(
                "Заблокированные люди не видят ваш профиль, не появляются в поиске и не могут ожить в ненужном диалоге.",
                color = ShyColors.cream,
                fontWeight = FontWeight.Bold
            )
        }

        // An empty list shows the hint card instead of a list with no rows.
        if (blockedIds.isEmpty()) {
            EmptyBlockedCard()
        } else {
            // weight(1f) gives the lazy list the height left after the header and banner, so it
            // scrolls inside the screen with a bounded height.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // distinct() drops repeated ids so one user never gets two cards; with ids [a, b,
                // a] only two rows are shown.
                items(blockedIds.distinct()) { userId ->
                    BlockedUserCard(
                        userId = userId,
                        user = users[userId],
                        onOpenProfile = { onOpenProfile(userId) },
                        onUnblock = { scope.launch { dataStore.unblockUser(userId) } }
                    )
                }
            }
        }
    }
}

/**
 * Static hint shown only when nothing is blocked.
 */
@Composable
private fun EmptyBlockedCard() {
    SignalPane(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Text("Список границ пуст", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            "Если кто-то перешёл черту — откройте анкету или диалог и выберите «Заблокировать». MelriTix не показывает такой профиль снова.",
            color = ShyColors.inkMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Card for one blocked id; user is null until its profile loads, and each text falls back to a
 * placeholder until then.
 */
@Composable
private fun BlockedUserCard(
    userId: String,
    user: User?,
    onOpenProfile: () -> Unit,
    onUnblock: () -> Unit
) {
    // A blank or missing nickname falls back to the id prefix: id "x7k2p9" gives "Пользователь
    // x7k2"; ids shorter than four characters are used whole.
    val name = user?.nickname?.takeIf { it.isNotBlank() }
        ?: "Пользователь ${userId.take(4)}"
    // The first gallery photo wins; an empty photoUrls list yields null from firstOrNull, so
    // avatarUrl is used, and if both are missing the person icon is drawn instead.
    val photoUrl = user?.photoUrls?.firstOrNull() ?: user?.avatarUrl
    val status = user?.status?.takeIf { it.isNotBlank() } ?: "Анкета скрыта в чёрном списке"

    // Zero padding here, with padding applied after clickable in the row, makes the whole card
    // surface the tap target while keeping 12dp of inner spacing.
    SignalPane(Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onOpenProfile() }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // clip comes before background, so both the tint and the cropped photo stay inside the
            // circle.
            Box(
                Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(ShyColors.signalVioletSoft),
                contentAlignment = Alignment.Center
            ) {
                if (photoUrl != null) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(Icons.Default.Person, contentDescription = null, tint = ShyColors.signalViolet)
                }
            }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.VisibilityOff,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ShyColors.signalViolet
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "в блоке",
                        color = ShyColors.signalViolet,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Text(
                    name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    status,
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // onUnblock is passed through unchanged; the card disappears only once blockedFlow
                // emits a list without this id.
                SignalCompactAction(
                    "Разблокировать",
                    onUnblock,
                    Modifier.height(40.dp),
                    icon = Icons.Default.VisibilityOff
                )
            }
        }
    }
}

/*
 * Shows the visitors of the user's profile as a list that is kept up to date from the data store.
 * On first composition it asks the store to refresh from the server. An empty list shows a
 * placeholder, otherwise a scrolling list with one card per visitor. Tapping a card passes that
 * visitor's id to the caller.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun GuestsScreen(
    padding: PaddingValues,
    dataStore: LocalDataStore,
    onUserClick: (String) -> Unit = {},
) {
    // collectAsState starts from the flow's current value and recomposes the screen on each new
    // emission.
    val guests by dataStore.guests.collectAsState()

    // The Unit key runs the refresh once when the screen enters composition, not on every
    // recomposition. Any result reaches the screen only through the guests flow.
    LaunchedEffect(Unit) {
        dataStore.refreshGuestsFromServer()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ShyScreenHeader(
            title = "Гости",
            subtitle = "Те, кто задержал взгляд"
        )

        SignalPane(
            modifier = Modifier.fillMaxWidth(),
            tone = SignalPaneTone.Ink
        ) {
            // No sorting happens here, so rows appear in the order the store emits them.
            Text("Здесь видно, кто открывал вашу анкету. Новые — сверху.", color = ShyColors.warmWhite)
        }

        if (guests.isEmpty()) {
            SignalPane(modifier = Modifier.fillMaxWidth()) {
                Text("Пока никто не заглядывал", fontWeight = FontWeight.Bold)
            }
        } else {
            // weight(1f) gives the list only the height left below the header panes, so it scrolls
            // within that space.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A tap passes that guest's visitorId to onUserClick.
                items(guests) { guest ->
                    SignalPane(
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { onUserClick(guest.visitorId) }
                    ) {
                        Text(guest.nickname, fontWeight = FontWeight.Bold)
                        // The pattern gives a two-digit day and month, then 24-hour time, with no
                        // year.
                        Text(SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(guest.visitedAt), color = ShyColors.inkMuted)
                    }
                }
            }
        }
    }
}

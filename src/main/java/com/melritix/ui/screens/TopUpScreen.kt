/*
 * Shows the Shy balance and the list of economy operations, both collected from LocalDataStore's
 * flows so the screen recomposes whenever the store emits. On first composition it asks the store
 * to refresh. Each top-up button launches a credit in the composition's coroutine scope, and the
 * credit's outcome lands in one of two local messages. A busy flag, set while a credit runs,
 * disables both buttons.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.SignalSecondaryAction
import com.melritix.ui.components.screenPage
import com.melritix.ui.theme.ShyColors
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Balance and operations from refreshEconomy; a credit goes through addTestCredit, and a refusal
 * (for instance an unpaid answer from billing) is shown as the error.
 */
@Composable
fun TopUpScreen(padding: PaddingValues, dataStore: LocalDataStore) {
    // Both values are read through collectAsState, so whatever the store emits after a refresh or
    // a credit redraws the balance and the list without any call from this screen.
    val balance by dataStore.balance.collectAsState()
    val operations by dataStore.economyOperations.collectAsState()
    val scope = rememberCoroutineScope()
    // Local UI state kept across recompositions. error and info are the messages under the
    // buttons, and busy gates the buttons.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs once when the screen enters composition. A failure whose
    // message is null leaves error null, so nothing is shown.
    LaunchedEffect(Unit) { dataStore.refreshEconomy().onFailure { error = it.message } }

    fun credit(amount: Int) {
        scope.launch {
            // Both messages are cleared first, so only the latest credit's outcome is shown. For
            // example, a success after a failed try hides the old error.
            busy = true
            error = null
            info = null
            // Exactly one of the two callbacks runs. A failure without a message falls back to the
            // fixed payment text.
            dataStore.addTestCredit(amount)
                .onSuccess { info = "Зачислено $amount Shy" }
                .onFailure { error = it.message ?: "Оплата не прошла" }
            // Reset after either outcome, which re-enables both buttons.
            busy = false
        }
    }

    Column(
        modifier = Modifier.screenPage(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ShyScreenHeader(eyebrow = "Ваши возможности", title = "Баланс Shy")
        SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Ink) {
            Text("$balance Shy", color = ShyColors.warmWhite, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            Text("Shy тратятся на платные подарки", color = ShyColors.warmWhite.copy(alpha = 0.68f))
        }
        // Disabled while busy, so a second tap cannot launch another credit until the first has
        // returned.
        SignalPrimaryAction("Пополнить на 100 Shy", { credit(100) }, Modifier.fillMaxWidth(), enabled = !busy)
        SignalSecondaryAction("Пополнить на 500 Shy", { credit(500) }, Modifier.fillMaxWidth(), enabled = !busy)
        error?.let { Text(it, color = ShyColors.error, style = MaterialTheme.typography.bodyMedium) }
        info?.let { Text(it, color = ShyColors.calmSage, style = MaterialTheme.typography.bodyMedium) }
        Text("Операции", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // With an empty list only this placeholder appears, since the forEach below draws nothing.
        if (operations.isEmpty()) Text("Операций пока нет", color = ShyColors.inkMuted)
        operations.forEach { operation ->
            SignalPane(Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(operation.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Only positive amounts get an explicit plus. 100 shows as +100, -10 keeps its
                    // own sign as -10, and 0 shows as 0.
                    Text(if (operation.amount > 0) "+${operation.amount}" else "${operation.amount}")
                }
                // Shows day, month and time with no year, in the device locale. A new formatter is
                // made for each row on each recomposition.
                Text(
                    SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(operation.createdAt),
                    color = ShyColors.inkMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

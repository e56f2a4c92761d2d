/*
 * Shows a support form where the user types a message and sends it. Tapping the button launches a
 * coroutine that clears both status texts and calls sendSupportMessage on a new LocalDataStore. On
 * success the returned text is shown and the field is emptied. On failure the exception message,
 * or a fallback, is shown. All state is held in remembered variables, so it survives recomposition
 * but is lost once the screen leaves composition.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melritix.data.LocalDataStore
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySpacing
import kotlinx.coroutines.launch

@Composable
fun SupportScreen(padding: PaddingValues) {
    // Holds the draft message; the button's enabled flag and the send call both read it.
    var text by remember { mutableStateOf("") }
    // Status texts for the last send; at most one of them is set by the onSuccess or onFailure
    // callback.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Coroutines started here are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(ShySpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        ShyScreenHeader(eyebrow = "Поддержка", title = "Человек ответит человеку")
        SignalPane(Modifier.fillMaxWidth(), tone = SignalPaneTone.Ink) {
            Text("Если оплата не сработала, напишите сюда. Чек и срок покажем в личном кабинете.", style = MaterialTheme.typography.titleSmall)
        }
        SignalPane(Modifier.fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(14.dp)) {
            // Input is cut to its first 1500 characters, so pasting 2000 characters keeps only the
            // first 1500.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(1500) },
                label = { Text("Ваше сообщение") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 6
            )
        }
        // The button is enabled only while the text has a non-whitespace character, so a message
        // of only spaces cannot be sent.
        SignalPrimaryAction(
            text = "Отправить в поддержку",
            onClick = {
                scope.launch {
                    // Both texts are reset first so that a result from an earlier attempt is not
                    // shown next to the new one.
                    error = null
                    info = null
                    LocalDataStore().sendSupportMessage(text)
                        .onSuccess { info = it; text = "" }
                        .onFailure { error = it.message ?: "Сообщение не отправлено" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = text.isNotBlank()
        )
        // The error is drawn in the error colour and the success reply in calm sage, below the
        // button.
        error?.let { Text(it, color = ShyColors.error, style = MaterialTheme.typography.bodyMedium) }
        info?.let { Text(it, color = ShyColors.calmSage, style = MaterialTheme.typography.bodyMedium) }
    }
}

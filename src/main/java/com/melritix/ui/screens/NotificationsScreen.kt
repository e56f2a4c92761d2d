package com.melritix.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melritix.data.LocalDataStore
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.theme.ShyColors
import com.melritix.ui.theme.ShySize

@Composable
fun NotificationsScreen(padding: PaddingValues, dataStore: LocalDataStore) {
    val notifications by dataStore.notifications.collectAsState()
    val settings by dataStore.notificationSettings.collectAsState()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = ShySize.screenHorizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Ink, content = notificationsHeader) }
        item {
            SignalPane(Modifier.fillMaxWidth()) {
                SettingRow(notificationsIcon, "Значки в приложении", settings.inAppBadgesEnabled) {
                    dataStore.updateNotificationSettings(settings.copy(inAppBadgesEnabled = it))
                }
                SettingRow(vibrationIcon, "Вибрация", settings.vibrationEnabled) {
                    dataStore.updateNotificationSettings(settings.copy(vibrationEnabled = it))
                }
                SettingRow(notificationsIcon, "Звук", settings.soundEnabled) {
                    dataStore.updateNotificationSettings(settings.copy(soundEnabled = it))
                }
                SettingRow(infoIcon, "Подсказки", settings.tipsEnabled) {
                    dataStore.updateNotificationSettings(settings.copy(tipsEnabled = it))
                }
            }
        }
        if (notifications.isEmpty()) {
            item { Text("Пока тихо", color = ShyColors.inkMuted) }
        }
        items(notifications) { notification ->
            SignalPane(Modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
                Text(notification.title, fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold)
                Text(notification.text, color = ShyColors.inkMuted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun SettingRow(icon: @Composable () -> Unit, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(10.dp))
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

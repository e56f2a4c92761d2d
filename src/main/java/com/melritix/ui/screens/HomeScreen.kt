package com.melritix.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melritix.home.HomeViewModel
import com.melritix.ui.components.ShyScreenHeader
import com.melritix.ui.components.SignalPane
import com.melritix.ui.components.SignalPaneTone
import com.melritix.ui.components.SignalPrimaryAction
import com.melritix.ui.components.screenPage
import com.melritix.ui.theme.ShyColors

@Composable
fun HomeScreen(
    padding: PaddingValues,
    tipsEnabled: Boolean,
    onOpenDrawer: () -> Unit,
    onUserClick: (String) -> Unit
) {
    val vm: HomeViewModel = viewModel()
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Advertising and scanning need the Bluetooth runtime permissions from Android 12 on; location
    // lets the presence requests carry an approximate position.
    val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Whatever the answer, the view model tries and reports through readinessError what is missing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.enableVisibility()
    }

    Column(
        modifier = Modifier.screenPage(padding),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer) {
                Icon(Icons.Default.Menu, contentDescription = "Меню")
            }
            ShyScreenHeader(
                title = "Рядом",
                subtitle = if (state.isVisible) "Вы видны людям поблизости" else "Вы сейчас скрыты"
            )
        }

        SignalPane(Modifier.fillMaxWidth(), SignalPaneTone.Ink) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    if (state.isVisible) "Видимость включена" else "Видимость выключена",
                    color = ShyColors.warmWhite,
                    fontWeight = FontWeight.Bold
                )
                state.statusMessage?.let {
                    Text(it, color = ShyColors.warmWhite.copy(alpha = 0.72f), style = MaterialTheme.typography.bodySmall)
                }
                SignalPrimaryAction(
                    text = if (state.isVisible) "Скрыться" else "Стать видимым",
                    enabled = !state.isBusy,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        when {
                            state.isVisible -> vm.disableVisibility()
                            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED } -> vm.enableVisibility()
                            else -> permissionLauncher.launch(permissions)
                        }
                    }
                )
            }
        }
        state.errorMessage?.let {
            Text(it, color = ShyColors.error, style = MaterialTheme.typography.bodyMedium)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            HomeCounter("Подарки сегодня", state.giftsReceivedToday, Modifier.weight(1f))
            HomeCounter("Гости", state.guestVisitCount, Modifier.weight(1f))
            HomeCounter("Запросы", state.pendingChatRequests, Modifier.weight(1f))
        }

        if (state.nearbyUsers.isEmpty()) {
            SignalPane(Modifier.fillMaxWidth()) {
                Text("Пока никого рядом", fontWeight = FontWeight.Bold)
                if (tipsEnabled) {
                    Text(
                        "Включите видимость — люди поблизости появятся здесь, когда их сигнал будет рядом.",
                        color = ShyColors.inkMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            state.nearbyUsers.forEach { user ->
                SignalPane(Modifier.fillMaxWidth(), onClick = { onUserClick(user.id) }) {
                    Text(user.nickname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    user.status.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    Text(
                        listOfNotNull(user.distanceHint, user.directionHint).joinToString(" · "),
                        color = ShyColors.inkMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeCounter(label: String, value: Int, modifier: Modifier) {
    SignalPane(modifier, contentPadding = PaddingValues(12.dp)) {
        Text("$value", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        Text(label, color = ShyColors.inkMuted, style = MaterialTheme.typography.labelMedium)
    }
}

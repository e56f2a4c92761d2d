package com.melritix.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * BLE-сканирование через BluetoothLeScanner без ScanFilter:
 * присутствие распознаётся по manufacturerData.
 */
class BleScanner(private val context: Context) {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * False both when the adapter is missing and when Bluetooth is turned off.
     */
    fun isSupported(): Boolean = bluetoothAdapter != null && bluetoothAdapter.isEnabled

    /**
     * Scanning runs only while collected and stops on cancellation. Every failure reports through
     * onStatus and then completes the flow normally rather than throwing.
     */
    fun scanFlow(onStatus: (String) -> Unit = {}): Flow<BlePresence> = callbackFlow {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            onStatus("Bluetooth недоступен на этом устройстве")
            close()
            return@callbackFlow
        }
        if (!adapter.isEnabled) {
            onStatus("Bluetooth выключен, сканирование не запущено")
            close()
            return@callbackFlow
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onStatus("BLE scanner недоступен")
            close()
            return@callbackFlow
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val presence = result.toPresence() ?: return
                // trySend never blocks the Bluetooth callback; a full buffer or closed flow drops
                // this result.
                trySend(presence)
            }

            // After close(), awaitClose still runs, so stopScan is called here too.
            override fun onScanFailed(errorCode: Int) {
                onStatus("BLE-сканирование не стартовало: ${scanErrorMessage(errorCode)}")
                close()
            }
        }

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        try {
            // With a null filter list every advertisement arrives; toPresence discards foreign
            // ones.
            scanner.startScan(null, settings, callback)
            onStatus("BLE-сканирование активно")
        } catch (_: SecurityException) {
            onStatus("Нет разрешения на BLE scan")
            close()
            return@callbackFlow
        } catch (_: IllegalStateException) {
            onStatus("BLE scan сейчас недоступен")
            close()
            return@callbackFlow
        }

        // Keeps the flow open until cancelled; stop errors are ignored because the flow is already
        // ending.
        awaitClose {
            try {
                scanner.stopScan(callback)
            } catch (_: SecurityException) {
            } catch (_: IllegalStateException) {
            }
        }
    }

    private fun ScanResult.toPresence(): BlePresence? {
        val payload = scanRecord?.getManufacturerSpecificData(ShyBleProtocol.MANUFACTURER_ID)
        // Null means no or foreign payload, so the result is skipped.
        val id = ShyBleProtocol.decodePresenceCode(ShyBleProtocol.MANUFACTURER_ID, payload) ?: return null
        // Nickname strips the "SG" prefix: "SG42" becomes "Shy 42"; other ids stay unchanged.
        return BlePresence(
            id = id,
            nickname = "Shy ${id.removePrefix("SG")}",
            rssi = rssi,
        )
    }

    private fun scanErrorMessage(errorCode: Int) = when (errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "уже запущено (ALREADY_STARTED)"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "не удалось зарегистрировать scanner (APPLICATION_REGISTRATION_FAILED)"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "внутренняя ошибка Bluetooth (INTERNAL_ERROR)"
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "телефон не поддерживает BLE scan (FEATURE_UNSUPPORTED)"
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "нет аппаратных ресурсов Bluetooth (OUT_OF_HARDWARE_RESOURCES)"
        else -> "код $errorCode"
    }
}

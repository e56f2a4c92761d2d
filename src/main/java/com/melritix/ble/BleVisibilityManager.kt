/*
 * Starts and stops non-connectable BLE advertising of a presence code and reports each later
 * change through the caller's onEvent. readinessError checks, in order, the adapter, whether
 * Bluetooth is on, the Android 12+ advertise permission and advertiser support. startAdvertising
 * runs those checks, stops any earlier session, then records the new callback and registers a
 * Bluetooth state receiver. The callback field marks advertising as running and is shared by the
 * advertise callback, the receiver and stopAdvertising, while stateReceiver holds the registration
 * that stopAdvertising undoes.
 */
package com.melritix.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * BLE-видимость через BluetoothLeAdvertiser: временный код присутствия рекламируется как
 * manufacturerData под ShyBleProtocol.MANUFACTURER_ID, который BleScanner читает на другом телефоне.
 */
class BleVisibilityManager(context: Context) {

    /**
     * The application context outlives any Activity, so the state receiver registered with it is
     * not tied to a screen.
     */
    private val appContext = context.applicationContext
    /**
     * Null when the device has no Bluetooth service or adapter; readinessError then reports that
     * before any other check.
     */
    private val bluetoothAdapter: BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    /**
     * Set from the moment a start request goes out until stop or failure, so isAdvertising is
     * already true before onStartSuccess arrives.
     */
    private var callback: AdvertiseCallback? = null
    private var stateReceiver: BroadcastReceiver? = null

    fun isAdvertising(): Boolean = callback != null

    /**
     * Null when advertising can start; otherwise the reason, for display.
     */
    fun readinessError(): String? {
        // Checks run in order and the first failure wins; for example, with Bluetooth off and no
        // permission, the message is the "off" one.
        val adapter = bluetoothAdapter ?: return "Bluetooth недоступен на этом устройстве"
        if (!adapter.isEnabled) return "Bluetooth выключен, видимость не включена"
        // The runtime advertise permission is checked only on API 31 (S) and above.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
        ) {
            return "Нет разрешения на BLE-видимость"
        }
        if (adapter.bluetoothLeAdvertiser == null) return "Телефон не поддерживает BLE-видимость"
        return null
    }

    /**
     * The result only says whether the request went out; the outcome and a later stop arrive
     * through onEvent (running = false on failure).
     */
    fun startAdvertising(code: String, onEvent: (BleAdvertiseEvent) -> Unit): BleStartResult {
        readinessError()?.let { return BleStartResult(false, it) }
        // The advertiser is read again here because readinessError returns only a message; this
        // second null check covers the same case.
        val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
            ?: return BleStartResult(false, "Телефон не поддерживает BLE-видимость")
        // Stopping first removes any earlier receiver and advertise callback, so at most one of
        // each is live.
        stopAdvertising()

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addManufacturerData(ShyBleProtocol.MANUFACTURER_ID, ShyBleProtocol.encodePresenceCode(code))
            .build()

        val advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                onEvent(BleAdvertiseEvent(running = true, message = "BLE-видимость активна"))
            }

            override fun onStartFailure(errorCode: Int) {
                // The identity check keeps a late failure from an older callback from clearing a
                // newer session's callback.
                if (callback === this) callback = null
                onEvent(BleAdvertiseEvent(running = false, message = "BLE-видимость не стартовала: ${advertiseErrorMessage(errorCode)}"))
            }
        }

        return try {
            // The field is set before the start call so that the identity check in onStartFailure
            // matches this callback.
            callback = advertiseCallback
            advertiser.startAdvertising(settings, data, advertiseCallback)
            // The receiver is registered only when the start call returned without throwing.
            watchBluetoothOff(onEvent)
            BleStartResult(true, "BLE-видимость запускается")
        } catch (_: SecurityException) {
            callback = null
            BleStartResult(false, "Нет разрешения на BLE-видимость")
        } catch (_: IllegalStateException) {
            callback = null
            BleStartResult(false, "BLE-видимость сейчас недоступна")
        }
    }

    /**
     * Stop errors are ignored: advertising is treated as stopped either way.
     */
    fun stopAdvertising() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        stateReceiver?.let { runCatching { appContext.unregisterReceiver(it) } }
        stateReceiver = null
        val current = callback ?: return
        callback = null
        try {
            bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(current)
        } catch (_: SecurityException) {
        } catch (_: IllegalStateException) {
        }
    }

    /**
     * Turning Bluetooth off ends advertising without a callback, so that stop is reported here.
     */
    private fun watchBluetoothOff(onEvent: (BleAdvertiseEvent) -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra gives ERROR, which matches neither off state, so the broadcast
                // is ignored.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) return
                // After stopAdvertising has already run, the field is null, so no second stop
                // event is sent.
                if (callback == null) return
                // This also unregisters this same receiver, so later state broadcasts no longer
                // reach it.
                stopAdvertising()
                onEvent(BleAdvertiseEvent(running = false, message = "Bluetooth выключен, видимость остановлена"))
            }
        }
        stateReceiver = receiver
        appContext.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * Known failure codes get a readable text; any other value, such as 42, shows as "код 42".
     */
    private fun advertiseErrorMessage(errorCode: Int) = when (errorCode) {
        AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "слишком много данных (DATA_TOO_LARGE)"
        AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "нет свободных слотов рекламы (TOO_MANY_ADVERTISERS)"
        AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "уже запущено (ALREADY_STARTED)"
        AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "внутренняя ошибка Bluetooth (INTERNAL_ERROR)"
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "телефон не поддерживает BLE-рекламу (FEATURE_UNSUPPORTED)"
        else -> "код $errorCode"
    }
}

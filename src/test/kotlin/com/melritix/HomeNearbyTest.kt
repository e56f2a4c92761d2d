package com.melritix

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeNearbyTest : AppTest() {
    private val me by lazy { register("Наблюдательница") }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    override fun beforeLaunch() {
        signedInAs(me)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** An advertisement carrying [code] as manufacturer data under the app's id 1369 (0x0559). */
    private fun advertisementOf(code: String): ScanResult {
        // The bytes are a length byte, then AD type 0xFF for manufacturer data, then the id
        // little-endian (0x59, 0x05 for 1369), then the code. For SGAB12 the length byte is 3 + 6
        // = 9.
        val bytes = byteArrayOf((3 + code.length).toByte(), 0xFF.toByte(), 0x59, 0x05) + code.toByteArray()
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        // Uses a fixed device address, an RSSI of -60 and the current elapsed time as the
        // timestamp.
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, -60, SystemClock.elapsedRealtimeNanos())
    }

    @Test
    fun visibilityAdvertisesTheServersCodeListsAScannedNeighbourAndTurnsOffEverywhere() {
        // The neighbour is made visible and holds a code the server issued, so her advertisement
        // can be resolved.
        val other = register("Соседка")
        call("PATCH", "me", other.token, mapOf("is_visible" to true))
        val otherCode = call("POST", "presence/rotate-code", other.token, emptyMap<String, Any>())["code"].asString
        pastIntro()
        click("Стать видимым")
        waitForText("Вы видны людям поблизости")

        // What goes on air is the code the server issued to this user: the other phone resolves it to us.
        val advertised = String(shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.manufacturerSpecificData[1369])
        // Resolving it with the neighbour's token must name this user.
        val resolved = call("POST", "presence/resolve-code", other.token, mapOf("code" to advertised))
        assertEquals(me.nickname, resolved["user"].asJsonObject["nickname"].asString)

        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Results are injected only after the app has registered at least one scan callback.
        compose.waitUntil(15_000) { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisementOf(otherCode)) }
        waitForText("Соседка")
        // Unseen for 30 s, she leaves the list at the next republish.
        Thread.sleep(30_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Соседка").fetchSemanticsNodes().isEmpty() }

        click("Скрыться")
        waitForText("Вы сейчас скрыты")
        // Hiding removes every scan callback, and the server's me record must show is_visible
        // false.
        compose.waitUntil(15_000) { scanner.scanCallbacks.isEmpty() }
        assertFalse(call("GET", "me", me.token)["is_visible"].asBoolean)
    }
}

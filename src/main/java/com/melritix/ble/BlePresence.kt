package com.melritix.ble

/**
 * lastSeenAt defaults to construction time in epoch milliseconds, stamping each scan hit.
 */
data class BlePresence(
    val id: String,
    val nickname: String,
    val rssi: Int,
    val lastSeenAt: Long = System.currentTimeMillis(),
)

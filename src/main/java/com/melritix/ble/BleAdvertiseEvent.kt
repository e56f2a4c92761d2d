package com.melritix.ble

/**
 * Advertising state change: whether it is running, plus a message for display.
 */
data class BleAdvertiseEvent(
    val running: Boolean,
    val message: String,
)

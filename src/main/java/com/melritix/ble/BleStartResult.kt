package com.melritix.ble

/**
 * Outcome of a start attempt: started flag and a message for display.
 */
data class BleStartResult(
    val started: Boolean,
    val message: String,
)

/*
 * Pairs a presence code with its owner's profile snapshot and expiry timestamp in milliseconds.
 */
package com.melritix.ble

data class ResolvedPresence(
    val presenceCode: String,
    val owner: NearbyProfileSnapshot,
    val expiresAtMillis: Long,
)

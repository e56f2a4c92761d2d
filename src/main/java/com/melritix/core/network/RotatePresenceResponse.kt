/*
 * Returns a new presence code, its expiry as a string, and advertise, scan and pause durations in
 * seconds.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class RotatePresenceResponse(
    val code: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("advertise_seconds") val advertiseSeconds: Int,
    @SerializedName("scan_seconds") val scanSeconds: Int,
    @SerializedName("pause_seconds") val pauseSeconds: Int
)

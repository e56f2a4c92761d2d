/*
 * Body for resolving a presence code, with snake_case keys for the location fields.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only code is required; source defaults to "ble".
 */
data class ResolvePresenceRequest(
    val code: String,
    val rssi: Int? = null,
    val source: String = "ble",
    @SerializedName("approximate_lat") val approximateLat: Double? = null,
    @SerializedName("approximate_lon") val approximateLon: Double? = null,
    @SerializedName("accuracy_meters") val accuracyMeters: Int? = null
)

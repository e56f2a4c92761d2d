/*
 * Body for rotating the presence code; every location field is optional and defaults to null.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class RotatePresenceRequest(
    @SerializedName("approximate_lat") val approximateLat: Double? = null,
    @SerializedName("approximate_lon") val approximateLon: Double? = null,
    @SerializedName("accuracy_meters") val accuracyMeters: Int? = null
)

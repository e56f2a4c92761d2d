/*
 * Result of resolving a presence code; user and encounterId are nullable.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class ResolvePresenceResponse(
    val visible: Boolean,
    val user: NearbyUserDto? = null,
    @SerializedName("encounter_id") val encounterId: String? = null
)

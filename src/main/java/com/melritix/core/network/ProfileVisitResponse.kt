/*
 * Reply to a profile-view call, where encounterId may be null.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class ProfileVisitResponse(
    val status: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("encounter_id") val encounterId: String? = null,
)

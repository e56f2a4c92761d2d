/*
 * Carries one profile visit linking visitor to profile owner, decoded by Gson from snake_case JSON
 * keys.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class GuestDto(
    val id: String,
    @SerializedName("visitor_id") val visitorId: String,
    @SerializedName("profile_owner_id") val profileOwnerId: String,
    val nickname: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("visited_at") val visitedAt: String,
    val source: String? = null
)

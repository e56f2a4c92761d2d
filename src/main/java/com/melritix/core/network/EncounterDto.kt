/*
 * Holds one encounter record decoded by Gson, with SerializedName mapping the snake_case JSON keys
 * onto camelCase properties.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Timestamps stay unparsed strings; avatar and profile-view time may be null.
 */
data class EncounterDto(
    val id: String,
    @SerializedName("seen_user_id") val seenUserId: String,
    val nickname: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val source: String,
    @SerializedName("first_seen_at") val firstSeenAt: String,
    @SerializedName("last_seen_at") val lastSeenAt: String,
    @SerializedName("profile_viewed_at") val profileViewedAt: String? = null
)

/*
 * Nearby user record read by Gson; only id and nickname are non-null, and every other field is
 * nullable with a null default.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Distance comes as distanceMeters and bearingDegrees numbers and also as distanceHint and
 * directionHint text, and any of them may be null, so display code needs a fallback for each.
 */
data class NearbyUserDto(
    val id: String,
    val nickname: String,
    val bio: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val gender: String? = null,
    @SerializedName("search_mode") val searchMode: String? = null,
    @SerializedName("intent_mode") val intentMode: String? = null,
    @SerializedName("distance_hint") val distanceHint: String? = null,
    @SerializedName("distance_meters") val distanceMeters: Int? = null,
    @SerializedName("bearing_degrees") val bearingDegrees: Int? = null,
    @SerializedName("direction_hint") val directionHint: String? = null,
    @SerializedName("map_radius_meters") val mapRadiusMeters: Int? = null,
    @SerializedName("last_seen_at") val lastSeenAt: String? = null,
)

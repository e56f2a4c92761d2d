/*
 * Gson-mapped chat entry that pairs snake_case JSON keys with Kotlin properties; only the avatar
 * URL is nullable, defaulting to null.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class ChatDto(
    val id: String,
    @SerializedName("other_user_id") val otherUserId: String,
    @SerializedName("other_nickname") val otherNickname: String,
    @SerializedName("other_avatar_url") val otherAvatarUrl: String? = null,
    val status: String,
    @SerializedName("updated_at") val updatedAt: String
)

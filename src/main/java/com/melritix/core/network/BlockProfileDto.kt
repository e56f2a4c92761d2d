/*
 * One entry in the blocked or blocked_by lists; status and avatar_url become null when absent.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class BlockProfileDto(
    @SerializedName("user_id") val userId: String,
    val nickname: String,
    val status: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("created_at") val createdAt: String,
)

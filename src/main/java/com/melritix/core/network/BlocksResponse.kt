package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * blocked: users I blocked; blockedBy: users who blocked me.
 */
data class BlocksResponse(
    val blocked: List<BlockProfileDto>,
    @SerializedName("blocked_by") val blockedBy: List<BlockProfileDto>,
)

/*
 * Body of POST blocks, sending the target as JSON field user_id.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class BlockCreateRequest(
    @SerializedName("user_id") val userId: String,
)

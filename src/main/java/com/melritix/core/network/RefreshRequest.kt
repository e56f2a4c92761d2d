/*
 * Token-refresh request body; Gson writes refreshToken under the JSON key refresh_token.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String
)

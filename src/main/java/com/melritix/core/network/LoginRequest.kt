/*
 * Request body with credentials; deviceName is sent as device_name and may be null.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String? = null
)

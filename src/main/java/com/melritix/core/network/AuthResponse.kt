package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * The tokens may be absent when emailVerificationRequired is true; user may be absent too.
 */
data class AuthResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val user: UserDto? = null,
    @SerializedName("email_verification_required") val emailVerificationRequired: Boolean = false,
)

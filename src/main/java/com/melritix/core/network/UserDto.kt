/*
 * Models one user record that Gson maps from snake_case JSON keys to camelCase properties through
 * @SerializedName.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only id and nickname lack defaults; every other field is optional, defaulting to null, zero or
 * false.
 */
data class UserDto(
    val id: String,
    val email: String? = null,
    val nickname: String,
    val bio: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val gender: String? = null,
    @SerializedName("search_mode") val searchMode: String? = null,
    @SerializedName("intent_mode") val intentMode: String? = null,
    @SerializedName("birth_date") val birthDate: String? = null,
    @SerializedName("age_group") val ageGroup: String? = null,
    @SerializedName("age_mode") val ageMode: String? = null,
    val balance: Int = 0,
    @SerializedName("is_visible") val isVisible: Boolean = false,
    @SerializedName("is_age_confirmed") val isAgeConfirmed: Boolean = false,
    @SerializedName("is_email_verified") val isEmailVerified: Boolean = false
)

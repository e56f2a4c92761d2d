/*
 * Sign-up body for Gson; @SerializedName maps camelCase properties to snake_case JSON keys.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Only the first six fields are required; omitted consent flags default to true, and omitted modes
 * send "opposite" and "not_sure".
 */
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerializedName("invite_code") val inviteCode: String,
    val nickname: String,
    @SerializedName("birth_date") val birthDate: String,
    val gender: String,
    @SerializedName("search_mode") val searchMode: String = "opposite",
    @SerializedName("intent_mode") val intentMode: String = "not_sure",
    @SerializedName("accept_terms") val acceptTerms: Boolean = true,
    @SerializedName("accept_privacy") val acceptPrivacy: Boolean = true,
    @SerializedName("accept_rules") val acceptRules: Boolean = true,
    @SerializedName("confirm_age_18") val confirmAge18: Boolean = true
)

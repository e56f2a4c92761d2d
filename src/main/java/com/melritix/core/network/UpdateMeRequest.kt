/*
 * Body for the PATCH profile update; every field is nullable and defaults to null, so callers pass
 * only what they change.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class UpdateMeRequest(
    val nickname: String? = null,
    val bio: String? = null,
    @SerializedName("avatar_url")
    val avatarUrl: String? = null,
    @SerializedName("search_mode")
    val searchMode: String? = null,
    @SerializedName("intent_mode")
    val intentMode: String? = null,
    @SerializedName("is_visible")
    val isVisible: Boolean? = null,
)

/*
 * Holds one immutable snapshot of the profile screen's data, with committed nickname, status and
 * mode values kept beside separate editing copies. Nullable fields stay null until a value is
 * known.
 */
package com.melritix.profile

/**
 * Every field has a default, so ProfileState() yields an empty, non-loading state whose committed
 * and editing modes both start as "opposite" and "not_sure". Updates are made through copy.
 */
data class ProfileState(
    val nickname: String = "",
    val status: String = "",
    val avatarUrl: String? = null,
    val photoUrls: List<String> = emptyList(),
    val isVisible: Boolean = false,
    val notificationsEnabled: Boolean = true,
    val giftsSent: Int = 0,
    val activeChats: Int = 0,
    val visitors: Int = 0,
    val isEditing: Boolean = false,
    val editingNickname: String = "",
    val editingStatus: String = "",
    val searchMode: String = "opposite",
    val intentMode: String = "not_sure",
    val editingSearchMode: String = "opposite",
    val editingIntentMode: String = "not_sure",
    val distanceHint: String? = null,
    val distanceMeters: Int? = null,
    val bearingDegrees: Int? = null,
    val directionHint: String? = null,
    val mapRadiusMeters: Int? = null,
    val lastSignalSeconds: Int? = null,
    val giftNotice: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

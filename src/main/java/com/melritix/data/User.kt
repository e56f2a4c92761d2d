/*
 * Holds one user's profile, settings, balance, location hints and block list as an immutable
 * value; every property has a default, so a User can be built with no arguments.
 */
package com.melritix.data

import java.util.Date

/**
 * lastSeen and createdAt default to the time of construction, so two otherwise default Users made
 * at different moments are not equal.
 */
data class User(
    val id: String = "",
    val email: String = "",
    val nickname: String = "",
    val status: String = "", // never null
    val avatarUrl: String? = null,
    val photoUrls: List<String> = emptyList(),
    val gender: String = "female",
    val searchMode: String = "opposite",
    val intentMode: String = "not_sure",
    val birthDate: String? = null,
    val isVisible: Boolean = false,
    val isEmailVerified: Boolean = false,
    val balance: Int = 0,
    val distanceHint: String? = null,
    val distanceMeters: Int? = null,
    val bearingDegrees: Int? = null,
    val directionHint: String? = null,
    val mapRadiusMeters: Int? = null,
    val lastSignalSeconds: Int? = null,
    val lastSeen: Date = Date(),
    val createdAt: Date = Date(),
    val blockedUsers: List<String> = emptyList(),
    val isContact: Boolean = false
)

package com.melritix.ble

/**
 * What is known about the owner of a resolved presence code at the time it was resolved.
 */
data class NearbyProfileSnapshot(
    val userId: String,
    val nickname: String,
    val avatarUrl: String? = null,
)

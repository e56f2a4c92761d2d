/*
 * Records one encounter with a user: source defaults to "ble", and both seen-times default to
 * creation time.
 */
package com.melritix.data

import java.util.Date

data class Meeting(
    val id: String,
    val user: User,
    val source: String = "ble",
    val firstSeenAt: Date = Date(),
    val lastSeenAt: Date = Date(),
    val profileViewedAt: Date? = null,
)

/*
 * Records one profile visit; visitedAt defaults to creation time, avatarUrl to null.
 */
package com.melritix.data

import java.util.Date

data class GuestVisit(
    val visitorId: String,
    val profileOwnerId: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val visitedAt: Date = Date()
)

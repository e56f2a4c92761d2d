/*
 * Read-only home snapshot of balance, counters, nearby users and busy, status and error fields;
 * the defaults give a hidden, empty, idle state.
 */
package com.melritix.home

import com.melritix.data.User

data class HomeState(
    val isVisible: Boolean = false,
    val balance: Int = 0,
    val giftsReceivedToday: Int = 0,
    val guestVisitCount: Int = 0,
    val pendingChatRequests: Int = 0,
    val nearbyUsers: List<User> = emptyList(),
    val isBusy: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null
)

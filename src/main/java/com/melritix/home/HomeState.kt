package com.melritix.home

import com.melritix.data.User

/**
 * HomeState() gives a hidden screen with zero counts, no users, no status and no error.
 */
data class HomeState(
    val isVisible: Boolean = false,
    val balance: Int = 0,
    val giftsLast24h: Int = 0,
    val guestsLast24h: Int = 0,
    val chatsNew: Int = 0,
    val nearbyUsers: List<User> = emptyList(),
    val isLoading: Boolean = false,
    val bleStatus: String? = null,
    val error: String? = null
)

package com.melritix.data

import java.util.UUID

/**
 * Every field has a default, so Gson can rebuild the list stored in SharedPreferences. eventKey is
 * the deduplication key that addNotification builds.
 */
data class AppNotification(
    val id: String = UUID.randomUUID().toString(),
    val type: String = "",
    val title: String = "",
    val text: String = "",
    val targetRoute: String? = null,
    val eventKey: String? = null,
    val isRead: Boolean = false
)

/*
 * Holds notification toggles: all default to on except sound, which defaults to off.
 */
package com.melritix.data

data class NotificationSettings(
    val inAppBadgesEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val soundEnabled: Boolean = false,
    val tipsEnabled: Boolean = true
)

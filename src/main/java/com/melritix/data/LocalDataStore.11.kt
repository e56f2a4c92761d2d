package com.melritix.data

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow

class LocalDataStore {
    private val _currentUser = sharedCurrentUser
    private val _balance = sharedBalance
    private val _guests = sharedGuests
    private val _notifications = sharedNotifications
    private val _notificationSettings = sharedNotificationSettings

    fun markNotificationsRead(vararg types: String) {
        val selectedTypes = types.toSet()
        // Keys go into the dismissed set as well as the isRead flag, so addNotification will not
        // bring these events back.
        val readKeys = sharedDismissedNotificationKeys.value + _notifications.value
            .filter { it.type in selectedTypes }
            .map { it.stableEventKey() }
        sharedDismissedNotificationKeys.value = readKeys
        _notifications.value = _notifications.value.map { notification ->
            if (notification.type in selectedTypes) notification.copy(isRead = true) else notification
        }
        persistNotificationState()
    }

    fun updateNotificationSettings(settings: NotificationSettings) {
        _notificationSettings.value = settings
        persistNotificationState()
    }

    private fun addNotification(
        type: String,
        title: String,
        text: String,
        targetRoute: String? = null,
        sourceKey: String = "$title:$text:$targetRoute"
    ) {
        // With the default sourceKey, type "gift", title "Hi", text "New" and no route, the key is
        // "gift:Hi:New:null".
        val eventKey = "$type:$sourceKey"
        // A key the user already marked read is never re-added, even after it has been trimmed out
        // of the 100-item list.
        if (eventKey in sharedDismissedNotificationKeys.value) return
        // The seen-key set is kept apart from the list, so a notification pushed out by the
        // 100-item cap still stays deduplicated.
        if (eventKey in sharedNotificationKeys.value) return
        sharedNotificationKeys.value = sharedNotificationKeys.value + eventKey
        // Newest notifications go first, and only the 100 most recent are kept.
        _notifications.value = (listOf(
            AppNotification(type = type, title = title, text = text, targetRoute = targetRoute, eventKey = eventKey)
        ) + _notifications.value).take(100)
        persistNotificationState()
        playAttentionSignal()
    }

    /**
     * This fallback matches the key that addNotification builds with the default sourceKey, so
     * items stored without an eventKey still match on later reads.
     */
    private fun AppNotification.stableEventKey(): String =
        eventKey ?: "$type:$title:$text:$targetRoute"

    private fun playAttentionSignal() {
        // No signal is played before state is loaded, and a failure in vibration or sound is
        // swallowed.
        val context = sharedAppContext ?: return
        val settings = _notificationSettings.value
        if (settings.vibrationEnabled) {
            runCatching {
                // From API 31 the vibrator comes from VibratorManager; older versions use the
                // deprecated service.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        .let { it as VibratorManager }
                        .defaultVibrator
                } else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
        if (settings.soundEnabled) {
            // The tone plays at volume 55 on the 0–100 scale, for 120 ms.
            runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55).startTone(ToneGenerator.TONE_PROP_ACK, 120) }
        }
    }

    private fun loadNotificationState(context: Context) {
        // Only the first call loads state and sets the context; later calls do nothing.
        if (sharedAppContext != null) return
        sharedAppContext = context.applicationContext
        val prefs = context.getSharedPreferences("shysignal_notifications", Context.MODE_PRIVATE)
        val gson = Gson()
        // Each entry is parsed on its own, so malformed or missing JSON leaves only that value at
        // its current default.
        prefs.getString("notifications", null)?.let { json ->
            runCatching { _notifications.value = gson.fromJson<List<AppNotification>>(json, object : TypeToken<List<AppNotification>>() {}.type).orEmpty() }
        }
        prefs.getString("notification_keys", null)?.let { json ->
            runCatching { sharedNotificationKeys.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("dismissed_notification_keys", null)?.let { json ->
            runCatching { sharedDismissedNotificationKeys.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("notification_settings", null)?.let { json ->
            runCatching { _notificationSettings.value = gson.fromJson(json, NotificationSettings::class.java) ?: NotificationSettings() }
        }
        prefs.getString("known_gift_ids", null)?.let { json ->
            runCatching { sharedKnownGiftIds.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("known_guest_keys", null)?.let { json ->
            runCatching { sharedKnownGuestKeys.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("known_meeting_ids", null)?.let { json ->
            runCatching { sharedKnownMeetingIds.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("known_chat_ids", null)?.let { json ->
            runCatching { sharedKnownChatIds.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("known_message_ids", null)?.let { json ->
            runCatching { sharedKnownMessageIds.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        prefs.getString("incoming_block_keys", null)?.let { json ->
            runCatching { sharedIncomingBlockKeys.value = gson.fromJson<Set<String>>(json, object : TypeToken<Set<String>>() {}.type).orEmpty() }
        }
        // State stored under an older schema is discarded and rewritten.
        if (prefs.getInt("notification_schema_version", 0) < 2) {
            _notifications.value = emptyList()
            sharedNotificationKeys.value = emptySet()
            sharedDismissedNotificationKeys.value = emptySet()
            // This write stores schema version 2, so the wipe runs only once.
            persistNotificationState()
        }
    }

    private fun persistNotificationState() {
        // This does nothing until loadNotificationState has stored a context, so changes made
        // before then stay in memory only.
        val context = sharedAppContext ?: return
        val gson = Gson()
        context.getSharedPreferences("shysignal_notifications", Context.MODE_PRIVATE).edit()
            .putString("notifications", gson.toJson(_notifications.value))
            .putString("notification_keys", gson.toJson(sharedNotificationKeys.value))
            .putString("dismissed_notification_keys", gson.toJson(sharedDismissedNotificationKeys.value))
            .putString("notification_settings", gson.toJson(_notificationSettings.value))
            .putString("known_gift_ids", gson.toJson(sharedKnownGiftIds.value))
            .putString("known_guest_keys", gson.toJson(sharedKnownGuestKeys.value))
            .putString("known_meeting_ids", gson.toJson(sharedKnownMeetingIds.value))
            .putString("known_chat_ids", gson.toJson(sharedKnownChatIds.value))
            .putString("known_message_ids", gson.toJson(sharedKnownMessageIds.value))
            .putString("incoming_block_keys", gson.toJson(sharedIncomingBlockKeys.value))
            .putInt("notification_schema_version", 2)
            .apply()
    }

    private fun setAuthenticatedUser(user: User) {
        _currentUser.value = user
        _balance.value = user.balance
        // The guest list depends on the current user, so it is rebuilt once the user is set.
        refreshGuestsForCurrentUser()
    }

    fun refreshGuestsForCurrentUser() {
        val current = _currentUser.value ?: return
        // This is midnight Moscow time. At 01:30 Moscow time, only visits since 21:00 UTC of the
        // previous day count.
        val moscowDayStart = ZonedDateTime.now(ZoneId.of("Europe/Moscow"))
            .toLocalDate()
            .atStartOfDay(ZoneId.of("Europe/Moscow"))
            .toInstant()
            .toEpochMilli()
        // Newest visits are listed first.
        _guests.value = sharedOutgoingProfileViews.value
            .filter { it.profileOwnerId == current.id }
            .filter { it.visitedAt.time >= moscowDayStart }
            .sortedByDescending { it.visitedAt }
    }

    /**
     * This state is shared by every LocalDataStore instance in the process.
     */
    companion object {
        private var sharedAppContext: Context? = null
        private val sharedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedDismissedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedIncomingBlockKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownGiftIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownGuestKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMeetingIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownChatIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMessageIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedOutgoingProfileViews = MutableStateFlow<List<GuestVisit>>(emptyList())
    }
}

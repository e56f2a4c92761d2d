package com.melritix.data

import com.melritix.core.network.ApiClient
import com.melritix.core.network.bodyOrApiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

// Server refresh logic for guests and meetings, which merges fetched data into the
// shared flows and raises notifications for newly seen entries.
class LocalDataStore {
    companion object {
        private val sharedOutgoingProfileViews = MutableStateFlow<List<GuestVisit>>(emptyList())

        private val sharedKnownGuestKeys = MutableStateFlow<Set<String>>(emptySet())

        private val sharedKnownMeetingIds = MutableStateFlow<Set<String>>(emptySet())
    }

    private val _currentUser = sharedCurrentUser
    private val _guests = sharedGuests
    private val guests = _guests.asStateFlow()
    private val _meetings = sharedMeetings

    suspend fun refreshGuestsFromServer(): Result<Unit> = runCatching {
        // Without a current user this returns success and leaves guests unchanged.
        val user = _currentUser.value ?: return@runCatching
        val fetched = bodyOrApiError(ApiClient.userApi.guests()).map { it.toLocalGuest() }
        val outgoing = sharedOutgoingProfileViews.value.filter { it.profileOwnerId == user.id }
        val known = sharedKnownGuestKeys.value
        // An empty known set means nothing has been seen yet, so that load only records keys and
        // raises no notifications.
        val firstLoad = known.isEmpty()
        _guests.value = (fetched + outgoing)
            .distinctByNewest { "${it.visitorId}:${it.profileOwnerId}" }
            .sortedByDescending { it.visitedAt }
        // Keys include the visit time, so a later repeat visit by the same visitor counts as new
        // and notifies again.
        sharedKnownGuestKeys.value += _guests.value.map { "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}" }
        persistNotificationState()
        val newGuests = _guests.value.filterNot { "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}" in known }
        if (!firstLoad) newGuests.forEach {
            addNotification("guest", "Новый гость", "${it.nickname} посмотрел(а) вашу анкету", "guests", "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}")
        }
    }.onFailure {
        // Any failure, including a failed fetch, falls back to the local refresh, and the returned
        // Result stays a failure.
        refreshGuestsForCurrentUser()
    }

    suspend fun refreshMeetingsFromServer(): Result<Unit> = runCatching {
        val known = sharedKnownMeetingIds.value
        val firstLoad = known.isEmpty()
        _meetings.value = bodyOrApiError(ApiClient.presenceApi.encounters())
            .map { it.toLocalMeeting() }
            .sortedByDescending { it.id }
        sharedKnownMeetingIds.value += _meetings.value.map { it.id }
        persistNotificationState()
        val newMeetings = _meetings.value.filterNot { it.id in known }
        if (!firstLoad) newMeetings.forEach {
            addNotification("meeting", "Новая встреча рядом", "Обнаружена анкета ${it.user.nickname}", "meetings", it.id)
        }
    }

}

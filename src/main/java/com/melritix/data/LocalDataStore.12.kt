package com.melritix.data

import android.content.Context
import com.melritix.core.network.BlockProfileDto
import com.melritix.core.network.EconomyOperationDto
import com.melritix.core.network.EncounterDto
import com.melritix.core.network.GuestDto
import com.melritix.core.network.UserDto
import java.time.OffsetDateTime
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

class LocalDataStore(private val context: Context) {

    // Keeps only the last occurrence of each key, preserving the original order.
    private fun <T, K> List<T>.distinctByNewest(selector: (T) -> K): List<T> {
        val seen = mutableSetOf<K>()
        // seen.add is true only for the first key met, so scanning the reversed list keeps the
        // last occurrence. The second asReversed restores the original order: [a1, b, a2] becomes
        // [b, a2].
        return asReversed().filter { seen.add(selector(it)) }.asReversed()
    }

    /**
     * Null gender, searchMode and intentMode get fixed defaults. photoUrls holds at most the
     * avatar.
     */
    private fun UserDto.toLocalUser(): User =
        User(
            id = id,
            email = email.orEmpty(),
            nickname = nickname,
            bio = bio.orEmpty(),
            imageUrl = avatarUrl,
            photoUrls = avatarUrl?.let { listOf(it) } ?: emptyList(),
            gender = gender ?: "female",
            searchMode = searchMode ?: "opposite",
            intentMode = intentMode ?: "not_sure",
            birthDate = birthDate,
            isOnline = isVisible,
            isEmailVerified = isEmailVerified,
            balance = balance
        )

    /**
     * An unparsable visitedAt becomes the current time instead of failing the mapping.
     */
    private fun GuestDto.toLocalGuest(): GuestVisit =
        GuestVisit(
            visitorId = visitorId,
            profileOwnerId = profileOwnerId,
            visitorNickname = nickname,
            visitorImageUrl = avatarUrl,
            visitedAt = runCatching { Date.from(OffsetDateTime.parse(visitedAt).toInstant()) }.getOrDefault(Date())
        )

    private fun EconomyOperationDto.toLocalEconomyOperation(): EconomyOperation =
        EconomyOperation(
            id = id,
            type = type,
            title = title,
            amount = amount,
            balanceAfter = balanceAfter,
            createdAt = parseServerDate(createdAt)
        )

    /**
     * A null or blank status is replaced by statusText.
     */
    private fun BlockProfileDto.toLocalUser(statusText: String): User =
        User(
            id = userId,
            nickname = nickname,
            bio = status?.takeIf { it.isNotBlank() } ?: statusText,
            imageUrl = avatarUrl,
            photoUrls = listOfNotNull(avatarUrl),
            isOnline = true
        )

    private fun EncounterDto.toLocalMeeting(): Meeting {
        // This is parsed once and reused, so the user's and the meeting's lastSeenAt are equal
        // even when parsing falls back to the current time.
        val lastSeen = parseServerDate(lastSeenAt)
        return Meeting(
            id = id,
            user = User(
                id = seenUserId,
                nickname = nickname,
                bio = "Встречались рядом",
                imageUrl = avatarUrl,
                photoUrls = listOfNotNull(avatarUrl),
                isOnline = true,
                presence = "был рядом недавно",
                lastSeenAt = lastSeen
            ),
            source = source,
            firstSeenAt = parseServerDate(firstSeenAt),
            lastSeenAt = lastSeen,
            profileViewedAt = profileViewedAt?.let(::parseServerDate)
        )
    }

    // Falls back to the current time when the server date can't be parsed.
    private fun parseServerDate(value: String): Date =
        runCatching { Date.from(OffsetDateTime.parse(value).toInstant()) }.getOrDefault(Date())

    /**
     * This is derived from String.hashCode, so the same value always yields the same bearing on
     * every call and run.
     */
    private fun stableBearing(value: String): Int =
        Math.abs(value.hashCode()) % 360

    private fun directionHint(bearing: Int): String {
        val directions = listOf("север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад")
        // Adding 22 before dividing by 45 rounds to the nearest 45° sector. For example, 350 gives
        // 372 / 45 = 8, and 8 % 8 = 0, which is the first entry. 67 gives 1, and 68 gives 2.
        return directions[((bearing + 22) / 45) % directions.size]
    }

    private fun containsProfanity(text: String): Boolean {
        val normalized = text.lowercase().replace('\u0451', '\u0435').replace(Regex("[^\u0430-\u044fa-z0-9]+"), "")
        val blockedFragments = listOf(
            "\u0431\u043b\u044f", "\u0431\u043b\u044f\u0434", "\u0441\u0443\u043a\u0430",
            "\u0445\u0443\u0439", "\u0445\u0443\u0435", "\u0445\u0443\u044f",
            "\u043f\u0438\u0437\u0434", "\u043f\u0438\u0434\u043e\u0440", "\u043f\u0438\u0434\u0440",
            "\u0435\u0431\u0430", "\u0435\u0431\u043b", "\u0435\u0431\u043d", "\u0435\u0431\u0443", "\u0435\u0431\u0438", "\u0451\u0431\u0430",
            "\u043c\u0443\u0434", "\u0437\u0430\u043b\u0443\u043f", "\u0433\u0430\u043d\u0434\u043e\u043d"
        )

        return blockedFragments.any { fragment ->
            val normalizedFragment = fragment.replace('\u0451', '\u0435')
            normalized.contains(normalizedFragment)
        }
    }

    // State shared by all instances of the store.
    private companion object {
        var sharedAppContext: Context? = null
        val sharedCurrentUser: MutableStateFlow<User?> = MutableStateFlow(null)
        val sharedBalance: MutableStateFlow<Int> = MutableStateFlow(0)
        val sharedEconomyOperations: MutableStateFlow<List<EconomyOperation>> = MutableStateFlow(emptyList())
        val sharedPendingGiftOperationKeys: ConcurrentHashMap<String, String> = ConcurrentHashMap()
        val sharedPendingTestCreditKeys: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
        val sharedChatRequests: MutableStateFlow<List<ChatRequest>> = MutableStateFlow(emptyList())
        val sharedChatMessages: MutableStateFlow<List<ChatMessage>> = MutableStateFlow(emptyList())
        val sharedBlockedUsers: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
        val sharedGifts: MutableStateFlow<List<Gift>> = MutableStateFlow(emptyList())
        val sharedNearbyUsers: MutableStateFlow<List<User>> = MutableStateFlow(emptyList())
        val sharedKnownUsers: MutableStateFlow<Map<String, User>> = MutableStateFlow(emptyMap())
        val sharedMeetings: MutableStateFlow<List<Meeting>> = MutableStateFlow(emptyList())
        val sharedNotifications: MutableStateFlow<List<AppNotification>> = MutableStateFlow(emptyList())
        val sharedNotificationSettings: MutableStateFlow<NotificationSettings> = MutableStateFlow(NotificationSettings())
        val sharedNotificationKeys: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedDismissedNotificationKeys: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedIncomingBlockKeys: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedKnownGiftIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedKnownGuestKeys: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedKnownMeetingIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedKnownChatIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedKnownMessageIds: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet())
        val sharedHiddenNearbyUserIds: MutableStateFlow<List<String>> = MutableStateFlow(emptyList())
        val sharedGuests: MutableStateFlow<List<GuestVisit>> = MutableStateFlow(emptyList())
        val sharedOutgoingProfileViews: MutableStateFlow<List<GuestVisit>> = MutableStateFlow(emptyList())
    }
}

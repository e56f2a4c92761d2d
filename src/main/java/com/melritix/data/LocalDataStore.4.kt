package com.melritix.data

import android.content.Context
import android.net.Uri
import com.melritix.core.network.ApiClient
import com.melritix.core.network.bodyOrApiError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

data class GiftItem(
    val id: String,
    val name: String,
    val category: String,
    val price: Int,
    val imageUrl: String?
)

/**
 * In-memory singleton для хранения данных.
 */
private object SharedAppState {
    val currentUser = MutableStateFlow<User?>(null)
    val nearbyUsers = MutableStateFlow(emptyList<User>())
    val matches = MutableStateFlow(emptyList<Conversation>())
    val messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val knownUsers = MutableStateFlow<Map<String, User>>(emptyMap())
    /**
     * Each process starts with a balance of 20 coins, because this value is only held in memory.
     */
    val coins = MutableStateFlow(20)
    val matchMembership = MutableStateFlow(Membership())
    val meetings = MutableStateFlow(emptyList<Meeting>())
    val guests = MutableStateFlow(emptyList<GuestVisit>())
    val nearbyAlerts = MutableStateFlow(emptyList<LocationPresenceAlert>())
    val reports = MutableStateFlow(emptyList<UserReport>())
    val okChatRemainingMs = MutableStateFlow<Long?>(null)
    val matchPhotoRequests = MutableStateFlow<Map<String, MatchPhotoRequest>>(emptyMap())
    var mapMode: String = "findFriend"
}

/**
 * Локальное хранилище данных приложения.
 * Используется singleton для сохранения данных между компонентами.
 */
class LocalDataStore {
    /**
     * Every LocalDataStore instance reads and writes the same flows in SharedAppState, so a change
     * made through one instance is seen by all of them. Nothing here is persisted, so state resets
     * when the process restarts.
     */
    private val _currentUser = SharedAppState.currentUser
    private val nearbyUsers = SharedAppState.nearbyUsers
    private val _matches = SharedAppState.matches
    private val _messages = SharedAppState.messages
    private val knownUsers = SharedAppState.knownUsers
    private var currentMapMode: String
        get() = SharedAppState.mapMode
        set(value) {
            SharedAppState.mapMode = value
        }
    private val _coins = SharedAppState.coins
    private val _matchMembership = SharedAppState.matchMembership

    private val _meetings = SharedAppState.meetings
    private val _guests = SharedAppState.guests
    private val _nearbyAlerts = SharedAppState.nearbyAlerts
    private val _reports = SharedAppState.reports
    private val _okChatRemainingMs = SharedAppState.okChatRemainingMs
    private val _matchPhotoRequests = SharedAppState.matchPhotoRequests

    private val closedBlurSignalStyles = listOf(
        BlurSignalStyle(
            title = "Кто-то рядом, кого ты понравил(а)",
            subtitle = "Откройте или пригласите на прогулку",
            colorArgb = 0xFF2E3148.toInt(),
            accentArgb = 0xFF8B7CFF.toInt(),
            highlightArgb = 0xFF6E7CFF.toInt()
        ),
        BlurSignalStyle(
            title = "Рядом с вами появился(ась) интересный(ая) профиль",
            subtitle = "Нажмите на точку, чтобы открыть",
            colorArgb = 0xFF31233E.toInt(),
            accentArgb = 0xFF46A88E.toInt(),
            highlightArgb = 0xFF6B4E86.toInt()
        ),
        BlurSignalStyle(
            title = "Вы нравитесь кому-то рядом",
            subtitle = "Откройте профиль или предложите встречу",
            colorArgb = 0xFF3A2D5C.toInt(),
            accentArgb = 0xFF22A45D.toInt(),
            highlightArgb = 0xFF7257C8.toInt()
        ),
        BlurSignalStyle(
            title = "Кто-то рядом обратил на вас внимание",
            subtitle = "Приятный сигнал для 50 +",
            colorArgb = 0xFF61223A.toInt(),
            accentArgb = 0xFF4C7AC8.toInt(),
            highlightArgb = 0xFF9A5A3A.toInt()
        ),
        BlurSignalStyle(
            title = "Рядом появился человек, с которым можно познакомиться",
            subtitle = "Иногда встречи начинаются с простого пригласительного",
            colorArgb = 0xFF15312C.toInt(),
            accentArgb = 0xFF34A8A8.toInt(),
            highlightArgb = 0xFFB6802E.toInt()
        ),
        BlurSignalStyle(
            title = "У вас появился новый интересный сигнал",
            subtitle = "Откройте пузырь на карте",
            colorArgb = 0xFF3A2D5C.toInt(),
            accentArgb = 0xFF22A45D.toInt(),
            highlightArgb = 0xFF7257C8.toInt()
        )
    )

    val currentUser: StateFlow<User?> = _currentUser
    val matches: StateFlow<List<Conversation>> = _matches
    val coins: StateFlow<Int> = SharedAppState.coins
    val matchMembership: StateFlow<Membership> = SharedAppState.matchMembership

    val meetings: StateFlow<List<Meeting>> = _meetings
    val guests: StateFlow<List<GuestVisit>> = _guests
    val nearbyAlerts: StateFlow<List<LocationPresenceAlert>> = _nearbyAlerts
    val reports: StateFlow<List<UserReport>> = _reports
    val okChatRemainingMs: StateFlow<Long?> = _okChatRemainingMs
    val matchPhotoRequests: StateFlow<Map<String, MatchPhotoRequest>> = _matchPhotoRequests

    private fun normalizedRemoteAvatar(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        if (
            value.equals("null", ignoreCase = true) ||
            value.equals("undefined", ignoreCase = true) ||
            value.startsWith("gs://")
        ) {
            return null
        }
        if (value.startsWith("http", ignoreCase = true)) return value
        val base = ApiClient.BASE_URL.trimEnd('/')
        return if (value.startsWith("/")) "$base$value" else "$base/$value"
    }

    /**
     * Changes only the in-memory user and makes no server call. It fails when no user is signed
     * in.
     */
    suspend fun updateAvatar(avatarUrl: String): Result<Unit> {
        val user = _currentUser.value
            ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = user.copy(avatarUrl = avatarUrl)
        return Result.success(Unit)
    }

    /**
     * runCatching turns every failure into Result.failure: no signed-in user, an unreadable URI,
     * an HTTP error, or a missing URL in the response.
     */
    suspend fun uploadAvatar(context: Context, avatarUri: String): Result<String> = runCatching {
        val user = _currentUser.value ?: error("Пользователь не авторизован")
        // The client has to be initialized before userApi is used.
        ApiClient.initialize(context.applicationContext)
        val uri = Uri.parse(avatarUri)
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось прочитать фото")
        // If the resolver cannot report a type, the upload is sent as image/jpeg.
        val mediaType = (resolver.getType(uri) ?: "image/jpeg").toMediaType()
        val body = bytes.toRequestBody(mediaType)
        // The form field is always "file" and the file name is always avatar.jpg, whatever the
        // real media type is.
        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
        val uploaded = ApiClient.userApi.uploadAvatar(part).bodyOrApiError().toLocalUser()
        // A missing URL fails the upload before the local user is changed. In the gallery update,
        // a URL that is already present keeps its old position: [a,b,c,d,e] plus b stays
        // [a,b,c,d,e], while [a,b,c,d,e] plus f becomes [b,c,d,e,f].
        val avatarUrl = uploaded.avatarUrl ?: error("Сервер не вернул ссылку на фото")
        // Keep the new avatar in the gallery, at most the last 5 distinct photos
        _currentUser.value = user.copy(
            avatarUrl = avatarUrl,
            photoUrls = (user.photoUrls + avatarUrl).distinct().takeLast(5)
        )
        avatarUrl
    }

    /**
     * This builds a fixed local catalogue with no network call: 50 gifts, ten per category. Every
     * fifth gift costs 50 and the rest cost 10, for example gift_5 and gift_10 cost 50 and gift_6
     * costs 10.
     */
    suspend fun getAvailableGifts(): List<GiftItem> = (1..50).map { i ->
        val category = when {
            i <= 10 -> "Romantic"
            i <= 20 -> "Luxury"
            i <= 30 -> "Fun"
            i <= 40 -> "Flowers"
            else -> "Special"
        }
        GiftItem("gift_$i", "Gift $i", category, if (i % 5 == 0) 50 else 10, null)
    }

    /**
     * Lookup order is current user, nearby users, meetings, guests, the knownUsers cache, then the
     * server. Hits in the lists are written to the cache, and because the lists are checked first,
     * their entries replace older cached copies.
     */
    suspend fun getUser(userId: String): Result<User> {
        val current = _currentUser.value
        if (current != null && current.id == userId) {
            return Result.success(current)
        }

        nearbyUsers.value.firstOrNull { it.id == userId }?.let { user ->
            knownUsers.value = knownUsers.value + (user.id to user)
            return Result.success(user)
        }

        _meetings.value.firstOrNull { it.user.id == userId }?.let { meeting ->
            knownUsers.value = knownUsers.value + (meeting.user.id to meeting.user)
            return Result.success(meeting.user)
        }

        _guests.value.firstOrNull { it.visitorId == userId }?.let { visit ->
            val guestUser = User(
                id = visit.visitorId,
                nickname = visit.nickname,
                bio = "Смотрел(а) вашу анкету",
                avatarUrl = visit.avatarUrl,
                isOnline = true,
                distanceHint = "был(а) рядом"
            )
            knownUsers.value = knownUsers.value + (guestUser.id to guestUser)
            return Result.success(guestUser)
        }

        knownUsers.value[userId]?.let { return Result.success(it) }

        // Any failure while loading from the server falls back to a placeholder profile
        val user = runCatching {
            // Fields missing from the server response are filled with local defaults: a 150 m
            // radius and a 15 s last signal.
            val remote = ApiClient.userApi.getUser(userId).bodyOrApiError().toLocalUser()
            val enriched = remote.copy(
                distanceHint = remote.distanceHint ?: "рядом с вами",
                bearingDegrees = remote.bearingDegrees ?: stableBearing(userId),
                directionHint = remote.directionHint ?: directionHint(stableBearing(userId)),
                mapRadiusMeters = remote.mapRadiusMeters ?: 150,
                lastSignalSeconds = remote.lastSignalSeconds ?: 15
            )
            knownUsers.value = knownUsers.value + (enriched.id to enriched)
            enriched
        }.getOrElse {
            // The placeholder is cached too, so later calls return it without asking the server
            // again. The nickname uses the first four characters of the id, or the whole id if it
            // is shorter.
            val fallback = User(
                id = userId,
                nickname = "User ${userId.take(4)}",
                bio = "Рядом с вами",
                isOnline = true,
                distanceHint = "рядом сейчас",
                bearingDegrees = stableBearing(userId),
                directionHint = directionHint(stableBearing(userId)),
                mapRadiusMeters = 150,
                lastSignalSeconds = 15
            )
            knownUsers.value = knownUsers.value + (fallback.id to fallback)
            fallback
        }
        // This function never returns a failure.
        return Result.success(user)
    }

}

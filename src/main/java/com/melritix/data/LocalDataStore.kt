/*
 * Keeps the app's client-side state in process-wide MutableStateFlows that every LocalDataStore
 * instance shares through its companion object and SharedAppState. This state covers the signed-in
 * user, balance, gifts, chats, guests, meetings, blocks and notifications. Public suspend methods
 * call the ApiClient services, convert DTOs to local models and write the results into those
 * flows, and callers observe them through read-only StateFlow properties. Most refresh methods
 * compare fetched ids with persisted "known" sets and raise notifications through addNotification
 * only for ids not seen before, staying silent on the first sync. Notification state and the known
 * sets are saved to SharedPreferences as JSON. That needs initialize (or restoreSession) to run
 * first: until it does, persistence and attention signals are skipped.
 */
package com.melritix.data

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melritix.core.network.ApiClient
import com.melritix.core.network.BlockCreateRequest
import com.melritix.core.network.BlockProfileDto
import com.melritix.core.network.EconomyOperationDto
import com.melritix.core.network.EmailAddressRequest
import com.melritix.core.network.EncounterDto
import com.melritix.core.network.GuestDto
import com.melritix.core.network.LoginRequest
import com.melritix.core.network.RegisterRequest
import com.melritix.core.network.SendGiftRequest
import com.melritix.core.network.SendMessageRequest
import com.melritix.core.network.TestCreditRequest
import com.melritix.core.network.UpdateMeRequest
import com.melritix.core.network.UserDto
import com.melritix.core.network.bodyOrApiError
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * In-memory singleton для хранения данных.
 */
private object SharedAppState {
    /**
     * Every flow here starts empty except coins, which starts at 20 and is a separate flow from
     * the companion's balance, which starts at 0.
     */
    val matches = MutableStateFlow(emptyList<Conversation>())
    val messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val coins = MutableStateFlow(20)
    val matchMembership = MutableStateFlow(Membership())
    val nearbyAlerts = MutableStateFlow(emptyList<LocationPresenceAlert>())
    val reports = MutableStateFlow(emptyList<UserReport>())
    val okChatRemainingMs = MutableStateFlow<Long?>(null)
    val matchPhotoRequests = MutableStateFlow<Map<String, MatchPhotoRequest>>(emptyMap())
    /**
     * A plain var rather than a flow, so changes are not observable; LocalDataStore reads and
     * writes it through currentMapMode.
     */
    var mapMode: String = "findFriend"
}

// SharedAppState's flows only hold these, so they carry no data; BlurSignalStyle has what its
// list in LocalDataStore sets.
class Conversation
class Message
class Membership
class LocationPresenceAlert
class UserReport
class MatchPhotoRequest

/**
 * Holds display text plus three colors packed as ARGB ints, the form closedBlurSignalStyles
 * produces by converting 0xFF-prefixed Long literals with toInt().
 */
data class BlurSignalStyle(
    val title: String,
    val subtitle: String,
    val colorArgb: Int,
    val accentArgb: Int,
    val highlightArgb: Int
)

/**
 * Local data store. All instances share the same process-wide state flows held in the companion object.
 */
class LocalDataStore {

    // ── Current user ──────────────────────────────────────────────────────────
    private val _currentUser = sharedCurrentUser
    /**
     * Each store wraps the same companion flow, so a value set through one instance reaches
     * collectors of every other instance.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * The balance is kept both here and inside the current user; refreshEconomy, addTestCredit,
     * sendGift and setAuthenticatedUser write both so they stay equal.
     */
    private val _balance = sharedBalance
    val balance: StateFlow<Int> = _balance.asStateFlow()

    private val _economyOperations = sharedEconomyOperations
    val economyOperations: StateFlow<List<EconomyOperation>> = _economyOperations.asStateFlow()
    /**
     * Idempotency keys for requests that have not succeeded yet; they live only in memory, are
     * reused on a retry within the process and are cleared by signOut.
     */
    private val pendingGiftOperationKeys = sharedPendingGiftOperationKeys
    private val pendingTestCreditKeys = sharedPendingTestCreditKeys

    private val chatRequests = sharedChatRequests
    val chatRequestsFlow: StateFlow<List<ChatRequest>> = chatRequests.asStateFlow()

    private val chatMessages = sharedChatMessages
    val chatMessagesFlow: StateFlow<List<ChatMessage>> = chatMessages.asStateFlow()

    /**
     * Ids the user blocked; blockUser and unblockUser change it locally whatever the server
     * answers, and refreshBlocksFromServer replaces it with the server list.
     */
    private val blockedUsers = sharedBlockedUsers
    val blockedFlow: StateFlow<List<String>> = blockedUsers.asStateFlow()

    private val _gifts = sharedGifts
    val gifts: StateFlow<List<Gift>> = _gifts.asStateFlow()

    private val _guests = sharedGuests
    val guests: StateFlow<List<GuestVisit>> = _guests.asStateFlow()

    private val _meetings = sharedMeetings
    val meetings: StateFlow<List<Meeting>> = _meetings.asStateFlow()

    /**
     * Cache of profiles keyed by user id, filled by getUser, blockUser and refreshBlocksFromServer
     * and consulted before any server lookup.
     */
    private val knownUsers = sharedKnownUsers

    private val _notifications = sharedNotifications
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()

    private val _notificationSettings = sharedNotificationSettings
    val notificationSettings: StateFlow<NotificationSettings> = _notificationSettings.asStateFlow()

    /**
     * Ids hidden from nearby results; blockUser adds to it, unblockUser removes from it and
     * signOut empties it.
     */
    private val hiddenNearbyUserIds = sharedHiddenNearbyUserIds
    val hiddenNearbyUserIdsFlow: StateFlow<List<String>> = hiddenNearbyUserIds.asStateFlow()

    /**
     * The last list passed to replaceNearbyUsers; it has no public flow and is read only for
     * lookups and block filtering.
     */
    private val nearbyUsers = sharedNearbyUsers

    fun initialize(context: Context) {
        // Loads the persisted notification state once per process and keeps the application
        // context that later persistence and attention signals need.
        loadNotificationState(context.applicationContext)
    }

    /**
     * Restores the saved session: returns the signed-in user, or null when no tokens are stored.
     * On failure the store is signed out; tokens are cleared only for 401/403 errors.
     */
    suspend fun restoreSession(context: Context): Result<User?> {
        // Every step runs inside runCatching, so a failure in any of them, ApiClient setup
        // included, becomes the returned failure.
        val result = runCatching {
            initialize(context)
            ApiClient.initialize(context.applicationContext)
            val tokenManager = ApiClient.tokenManager(context.applicationContext)
            if (!tokenManager.isLoggedIn()) {
                null
            } else {
                // A stored token counts only if the profile request succeeds; the returned user
                // then replaces the current user and the balance.
                val user = ApiClient.userApi.getMe().bodyOrApiError().toLocalUser()
                setAuthenticatedUser(user)
                user
            }
        }
        // The HTTP status is recognised only from the exception message text: a message containing
        // 401 or 403 clears the stored tokens, while other errors, such as a network failure, keep
        // them for the next attempt.
        result.exceptionOrNull()?.let { error ->
            if (error.message?.contains("401") == true || error.message?.contains("403") == true) {
                ApiClient.tokenManager(context.applicationContext).clearTokens()
            }
            // Sign-out runs on every failure, so in-memory state is empty even when the tokens
            // survive; the original failure is still returned.
            signOut()
        }
        return result
    }

    suspend fun refreshEconomy(): Result<Int> = runCatching {
        // checkNotNull throws IllegalStateException with its message, which runCatching turns into
        // a failed Result without contacting the server.
        checkNotNull(_currentUser.value) { "Пользователь не авторизован" }
        val response = bodyOrApiError(ApiClient.userApi.getEconomy())
        _balance.value = response.balance
        _currentUser.value = _currentUser.value?.copy(balance = response.balance)
        // The operation list is replaced, not merged, with what the server returns.
        _economyOperations.value = response.operations.map { it.toLocalEconomyOperation() }
        response.balance
    }

    suspend fun addTestCredit(amount: Int): Result<Int> = runCatching {
        val user = checkNotNull(_currentUser.value) { "Пользователь не авторизован" }
        // The amount is clamped before it serves as the key; for example, 3 becomes 10 and 9000
        // becomes 5000, so retries of either map to the same entry.
        val coercedAmount = amount.coerceIn(10, 5_000)
        // The same key is kept for an amount until its credit succeeds.
        val idempotencyKey = pendingTestCreditKeys[coercedAmount] ?: "android:test-credit:${UUID.randomUUID()}"
            .let { generatedKey -> pendingTestCreditKeys.putIfAbsent(coercedAmount, generatedKey) ?: generatedKey }
        val response = bodyOrApiError(
            ApiClient.paymentsApi.testCredit(
                TestCreditRequest(
                    amount = coercedAmount,
                    idempotencyKey = idempotencyKey
                )
            )
        )
        // Reached only after a successful response; removing the key lets the next credit of this
        // amount get a fresh one.
        pendingTestCreditKeys.remove(coercedAmount)
        _balance.value = response.balance
        _currentUser.value = user.copy(balance = response.balance)
        // refreshEconomy returns its own Result, so its failure does not fail this call, which
        // still returns the credited balance.
        refreshEconomy()
        response.balance
    }

    suspend fun sendSupportMessage(text: String): Result<String> {
        return runCatching {
            // The text is trimmed before sending; the result is the message field of the server's
            // reply.
            bodyOrApiError(ApiClient.userApi.sendSupportMessage(SendMessageRequest(text.trim()))).message
        }
    }

    /**
     * Logs in against the backend, saves the tokens and sets the signed-in user; it takes a
     * Context because ApiClient and the token manager are built from the application context.
     */
    suspend fun signInWithEmail(
        context: Context,
        email: String,
        password: String
    ): Result<User> = runCatching {
        val applicationContext = context.applicationContext
        ApiClient.initialize(applicationContext)

        // The device name joins the OS release with the manufacturer and model; for example,
        // release 14 gives a name starting with "Android 14 ·".
        val response = bodyOrApiError(
            ApiClient.authApi.login(
                LoginRequest(
                    email = email.trim(),
                    password = password,
                    deviceName = "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}"
                )
            )
        )

        // Checked before the tokens are saved, so an account that still needs email verification
        // leaves no tokens; callers can match the failure message EMAIL_VERIFICATION_REQUIRED.
        if (response.emailVerificationRequired) {
            error("EMAIL_VERIFICATION_REQUIRED")
        }

        ApiClient.tokenManager(applicationContext).saveTokens(
            accessToken = response.accessToken,
            refreshToken = response.refreshToken
        )

        // The user embedded in the login response is used when present; otherwise one extra getMe
        // request loads it, after the tokens are saved.
        val user = response.user?.toLocalUser()
            ?: bodyOrApiError(ApiClient.userApi.getMe()).toLocalUser()
        // Besides the user, this resets the balance flow and rebuilds the guest list for that
        // user.
        setAuthenticatedUser(user)
        user
    }

    /**
     * Registration follows the sign-in path: register, stop if verification is required, save the
     * tokens, resolve the user and set it.
     */
    suspend fun createUserWithEmail(
        context: Context,
        email: String,
        password: String,
        inviteCode: String,
        nickname: String,
        birthDate: String,
        gender: String,
        searchMode: String,
        intentMode: String
    ): Result<User> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)

            // Email, invite code and nickname are trimmed; password, birth date, gender and the
            // two mode strings are sent as given.
            val response = bodyOrApiError(
                ApiClient.authApi.register(
                    RegisterRequest(
                        email = email.trim(),
                        password = password,
                        inviteCode = inviteCode.trim(),
                        nickname = nickname.trim(),
                        birthDate = birthDate,
                        gender = gender,
                        searchMode = searchMode,
                        intentMode = intentMode
                    )
                )
            )
            if (response.emailVerificationRequired) {
                throw IllegalStateException("EMAIL_VERIFICATION_REQUIRED")
            }
            // Passed positionally, so the access token must come first and the refresh token
            // second.
            ApiClient.tokenManager(appContext).saveTokens(response.accessToken, response.refreshToken)
            // Fall back to fetching the profile when the auth response carries no user.
            val user = response.user?.toLocalUser()
                ?: bodyOrApiError(ApiClient.userApi.getMe()).toLocalUser()
            setAuthenticatedUser(user)
            user
        }
    }

    /**
     * Asks the server to send a reset email; the result is the server's message, and no local
     * state changes.
     */
    suspend fun requestPasswordReset(context: Context, email: String): Result<String> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            bodyOrApiError(
                ApiClient.authApi.forgotPassword(
                    EmailAddressRequest(email = email.trim())
                )
            ).message
        }
    }

    /**
     * Same flow as requestPasswordReset, for a verification email; only the server's message is
     * returned.
     */
    suspend fun requestEmailVerification(context: Context, email: String): Result<String> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            bodyOrApiError(
                ApiClient.authApi.requestEmailVerification(
                    EmailAddressRequest(email = email.trim())
                )
            ).message
        }
    }

    /**
     * This overload never contacts the server and always returns a failure; only the overload
     * taking a Context signs in.
     */
    suspend fun signInWithEmail(email: String, password: String): Result<User> {
        return Result.failure(Exception("Для входа нужен backend API"))
    }

    /**
     * Always fails without a request; accounts are created only by the overload that takes a
     * Context and the full profile.
     */
    suspend fun createUserWithEmail(email: String, password: String, nickname: String): Result<User> {
        return Result.failure(Exception("Для регистрации нужен backend API"))
    }

    /**
     * The avatarUrl default is read at call time, so leaving it out resends the current avatar,
     * while passing null sends null.
     */
    suspend fun updateUserProfile(
        context: Context,
        nickname: String,
        status: String,
        searchMode: String,
        intentMode: String,
        avatarUrl: String? = _currentUser.value?.avatarUrl
    ): Result<Unit> {
        return runCatching {
            val appContext = context.applicationContext
            ApiClient.initialize(appContext)
            // The user the server returns, not the values sent, becomes the current user.
            val user = bodyOrApiError(
                ApiClient.userApi.updateMe(
                    UpdateMeRequest(
                        nickname = nickname.trim(),
                        bio = status.trim(),
                        avatarUrl = avatarUrl,
                        searchMode = searchMode,
                        intentMode = intentMode
                    )
                )
            ).toLocalUser()
            setAuthenticatedUser(user)
        }
    }

    /**
     * Changes only the local copy, without trimming and without a request; fails when nobody is
     * signed in.
     */
    suspend fun updateUserProfile(nickname: String, status: String): Result<Unit> {
        val current = _currentUser.value ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = current.copy(nickname = nickname, status = status)
        return Result.success(Unit)
    }

    /**
     * The flows below live in SharedAppState, so every LocalDataStore instance reads and writes
     * them as it does the companion's. Nothing here is persisted, so state resets when the
     * process restarts.
     */
    private val _matches = SharedAppState.matches
    private val _messages = SharedAppState.messages
    /**
     * Backed by SharedAppState.mapMode, so every instance reads and writes the same value.
     */
    private var currentMapMode: String
        get() = SharedAppState.mapMode
        set(value) {
            SharedAppState.mapMode = value
        }
    private val _coins = SharedAppState.coins
    private val _matchMembership = SharedAppState.matchMembership

    private val _nearbyAlerts = SharedAppState.nearbyAlerts
    private val _reports = SharedAppState.reports
    private val _okChatRemainingMs = SharedAppState.okChatRemainingMs
    private val _matchPhotoRequests = SharedAppState.matchPhotoRequests

    /**
     * Six fixed styles; the third and sixth use the same three colors.
     */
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

    /**
     * These properties expose the shared mutable flows typed as read-only StateFlow.
     */
    val matches: StateFlow<List<Conversation>> = _matches
    val coins: StateFlow<Int> = SharedAppState.coins
    val matchMembership: StateFlow<Membership> = SharedAppState.matchMembership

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
        // Trailing slashes are cut from the base, so "/a.png" and "a.png" both become the base
        // followed by "/a.png".
        val base = ApiClient.BASE_URL.trimEnd('/')
        return if (value.startsWith("/")) "$base$value" else "$base/$value"
    }

    /**
     * Sets the avatar on the local user only, without any upload or request.
     */
    suspend fun updateAvatar(avatarUrl: String): Result<Unit> {
        val user = _currentUser.value
            ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = user.copy(avatarUrl = avatarUrl)
        return Result.success(Unit)
    }

    /**
     * Uploads the image and records the returned link locally; the user is written directly, not
     * through setAuthenticatedUser, so balance and guests keep their values.
     */
    suspend fun uploadAvatar(context: Context, avatarUri: String): Result<String> = runCatching {
        val user = _currentUser.value ?: error("Пользователь не авторизован")
        ApiClient.initialize(context.applicationContext)
        val uri = Uri.parse(avatarUri)
        val resolver = context.contentResolver
        // The whole file is read into memory; a provider that returns no stream fails with the
        // read error message.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось прочитать фото")
        // An unknown content type falls back to image/jpeg, and the part is always named
        // avatar.jpg whatever the source file is called.
        val mediaType = (resolver.getType(uri) ?: "image/jpeg").toMediaType()
        val body = bytes.toRequestBody(mediaType)
        val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
        val uploaded = ApiClient.userApi.uploadAvatar(part).bodyOrApiError().toLocalUser()
        // The copy below is built from the user read before the upload, and distinct keeps first
        // occurrences: [a, b, c, d, e] plus f gives [b, c, d, e, f], while [a, b, f, c] plus f
        // stays [a, b, f, c].
        val avatarUrl = uploaded.avatarUrl ?: error("Сервер не вернул ссылку на фото")
        // Keep the new avatar in the gallery, at most the last 5 distinct photos
        _currentUser.value = user.copy(
            avatarUrl = avatarUrl,
            photoUrls = (user.photoUrls + avatarUrl).distinct().takeLast(5)
        )
        avatarUrl
    }

    /**
     * Builds a fixed catalog of 50 gifts locally, with no request: ten per category in index
     * order.
     */
    suspend fun getAvailableGifts(): List<GiftItem> = (1..50).map { i ->
        val category = when {
            i <= 10 -> "Romantic"
            i <= 20 -> "Luxury"
            i <= 30 -> "Fun"
            i <= 40 -> "Flowers"
            else -> "Special"
        }
        // Every fifth gift costs 50 and the rest cost 10; for example, gift_15 is Luxury at 10 and
        // gift_20 is Luxury at 50. The last argument is always null.
        GiftItem("gift_$i", "Gift $i", category, if (i % 5 == 0) 50 else 10, null)
    }

    /**
     * Always succeeds. It checks the current user, the nearby list, meetings, guests and the cache
     * in that order before asking the server, and caches what it finds (except the current user)
     * in knownUsers.
     */
    suspend fun getUser(userId: String): Result<User> {
        val current = _currentUser.value
        if (current != null && current.id == userId) {
            return Result.success(current)
        }

        // Caching means later lookups and findKnownUser still find this user after the nearby list
        // changes.
        nearbyUsers.value.firstOrNull { it.id == userId }?.let { user ->
            knownUsers.value = knownUsers.value + (user.id to user)
            return Result.success(user)
        }

        _meetings.value.firstOrNull { it.user.id == userId }?.let { meeting ->
            knownUsers.value = knownUsers.value + (meeting.user.id to meeting.user)
            return Result.success(meeting.user)
        }

        // A guest visit carries only an id, nickname and avatar, so a minimal profile is built
        // from them and cached.
        _guests.value.firstOrNull { it.visitorId == userId }?.let { visit ->
            val guestUser = User(
                id = visit.visitorId,
                nickname = visit.nickname,
                status = "Смотрел(а) вашу анкету",
                avatarUrl = visit.avatarUrl,
                isVisible = true,
                distanceHint = "был(а) рядом"
            )
            knownUsers.value = knownUsers.value + (guestUser.id to guestUser)
            return Result.success(guestUser)
        }

        // The cache is consulted only after the live lists, so fresher nearby, meeting or guest
        // data takes precedence over a cached profile.
        knownUsers.value[userId]?.let { return Result.success(it) }

        // Any failure while loading from the server falls back to a placeholder profile
        val user = runCatching {
            val remote = ApiClient.userApi.getUser(userId).bodyOrApiError().toLocalUser()
            // Missing location fields get fixed defaults: radius 150, last signal 15, and a
            // bearing derived from the id's hash, so the same id always gets the same bearing and
            // direction.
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
            // The placeholder nickname uses the first four characters of the id, so "abcdef12"
            // gives "User abcd". It is cached too, so later calls return it without retrying the
            // server.
            val fallback = User(
                id = userId,
                nickname = "User ${userId.take(4)}",
                status = "Рядом с вами",
                isVisible = true,
                distanceHint = "рядом сейчас",
                bearingDegrees = stableBearing(userId),
                directionHint = directionHint(stableBearing(userId)),
                mapRadiusMeters = 150,
                lastSignalSeconds = 15
            )
            knownUsers.value = knownUsers.value + (fallback.id to fallback)
            fallback
        }
        return Result.success(user)
    }

    /**
     * Records the visit locally, then tells the server. The inner runCatching swallows server
     * errors, so the outer Result fails only if the local step throws. Nothing happens when signed
     * out or when viewing one's own profile.
     */
    suspend fun markProfileViewed(userId: String): Result<Unit> = runCatching {
        val visitor = _currentUser.value
        if (visitor != null && visitor.id != userId) {
            // distinctByNewest keeps one entry per visitor and owner: a repeat visit drops the
            // earlier entry, and the new one stays at the end with the new time.
            sharedOutgoingProfileViews.value = (sharedOutgoingProfileViews.value + GuestVisit(
                visitorId = visitor.id,
                profileOwnerId = userId,
                nickname = visitor.nickname,
                avatarUrl = visitor.avatarUrl,
                visitedAt = Date()
            )).distinctByNewest { "${it.visitorId}:${it.profileOwnerId}" }
            kotlin.runCatching {
                ApiClient.presenceApi.markProfileView(userId).bodyOrApiError()
            }
        }
    }

    suspend fun refreshReceivedGifts(): Result<Unit> = runCatching {
        // Signed out means success with no request at all.
        val userId = _currentUser.value?.id ?: return@runCatching
        // Each gift's createdAt goes through parseServerDate, so an unparseable date becomes the
        // current time.
        val incomingGifts = ApiClient.giftsApi.history().bodyOrApiError().map { dto ->
            Gift(
                id = dto.id,
                senderId = dto.senderId,
                recipientId = dto.recipientId,
                giftType = dto.giftType,
                price = dto.price,
                cashback = dto.cashback,
                message = dto.message,
                senderName = dto.senderNickname,
                senderAvatarUrl = dto.senderAvatarUrl,
                recipientName = dto.recipientNickname,
                recipientAvatarUrl = dto.recipientAvatarUrl,
                createdAt = parseServerDate(dto.createdAt)
            )
        }
        // A failure reloading the user is ignored and does not fail the gift refresh. A user that
        // signed out while the request ran stays signed out.
        kotlin.runCatching {
            val user = ApiClient.userApi.getMe().bodyOrApiError().toLocalUser()
            if (_currentUser.value?.id == user.id) setAuthenticatedUser(user)
        }
        // Keeps the local gifts not addressed to this user, the ones they sent, and appends the
        // server history; the server entries come last, so for a duplicate id the server copy
        // wins.
        val sentGifts = _gifts.value.filter { it.recipientId != userId }
        // A snapshot taken before the merge, used below to tell new gifts from ones already seen.
        val previousGiftIds = sharedKnownGiftIds.value
        val hadHistory = previousGiftIds.isNotEmpty()
        val mergedGifts = (sentGifts + incomingGifts).distinctByNewest { it.id }
        _gifts.value = mergedGifts
        // The known ids only grow and are saved, so after a restart gifts already seen are not
        // announced again.
        sharedKnownGiftIds.value = sharedKnownGiftIds.value + mergedGifts.map { it.id }
        persistNotificationState()
        // The paid-gift text shows price / 10 with integer division (price 50 shows 5, price 5
        // shows 0); the gift id is the source key, so each gift is announced at most once.
        mergedGifts
            .filter { it.recipientId == userId && it.id !in previousGiftIds }
            // No notifications on the first sync, when no gift ids are known yet.
            .takeIf { hadHistory }
            .orEmpty()
            .forEach { gift ->
                addNotification(
                    type = "gift",
                    title = "Новый подарок",
                    text = if (gift.price > 0) {
                        "${gift.senderName ?: "Кто-то рядом"} отправил(а) платный подарок, кешбэк ${gift.price / 10} Shy"
                    } else {
                        "${gift.senderName ?: "Кто-то рядом"} отправил(а) подарок"
                    },
                    targetRoute = "received",
                    sourceKey = gift.id
                )
            }
    }

    // Server refresh logic for guests and meetings, which merges fetched data into the
    // shared flows and raises notifications for newly seen entries.
    suspend fun refreshGuestsFromServer(): Result<Unit> = runCatching {
        // Signed out means success with no request.
        val user = _currentUser.value ?: return@runCatching
        val fetched = bodyOrApiError(ApiClient.userApi.guests()).map { it.toLocalGuest() }
        // Locally recorded visits whose owner is the current user are merged with the guests the
        // server returns.
        val outgoing = sharedOutgoingProfileViews.value.filter { it.profileOwnerId == user.id }
        val known = sharedKnownGuestKeys.value
        // Counts as a first load when no guest key has been stored before, so existing guests are
        // then recorded silently.
        val firstLoad = known.isEmpty()
        _guests.value = (fetched + outgoing)
            .distinctByNewest { "${it.visitorId}:${it.profileOwnerId}" }
            .sortedByDescending { it.visitedAt }
        // Keys include the visit time in milliseconds, so the same visitor returning with a newer
        // time makes a new key and is announced.
        sharedKnownGuestKeys.value += _guests.value.map { "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}" }
        persistNotificationState()
        // known is the snapshot from before the update, so only keys added in this call count as
        // new.
        val newGuests = _guests.value.filterNot { "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}" in known }
        if (!firstLoad) newGuests.forEach {
            addNotification("guest", "Новый гость", "${it.nickname} посмотрел(а) вашу анкету", "guests", "${it.visitorId}:${it.profileOwnerId}:${it.visitedAt.time}")
        }
    }.onFailure {
        // On any failure, the guest list is rebuilt from today's locally recorded views, and the
        // returned Result is still the failure.
        refreshGuestsForCurrentUser()
    }

    suspend fun refreshMeetingsFromServer(): Result<Unit> = runCatching {
        // An empty set means this is the first sync, whose meetings are recorded without
        // notifications.
        val known = sharedKnownMeetingIds.value
        val firstLoad = known.isEmpty()
        // Replaces the list entirely; ids are sorted descending as strings, so "9" comes before
        // "10".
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

    /**
     * Replaces the nearby users and updates meetings: a user with a meeting gets the new profile
     * and lastSeenAt now; a user without one gets meeting "live-<userId>" with source "ble", both
     * times now, and a notification.
     */
    fun replaceNearbyUsers(users: List<User>) {
        nearbyUsers.value = users
        val previous = _meetings.value.associateBy { it.user.id }
        val now = Date()
        // Updated entries come before the old list; groupBy then keeps the entry with the largest
        // lastSeenAt per user, so updates win, and meetings of users no longer nearby are kept.
        // Because the key is live-<id>, a returning user is not announced again while that key is
        // stored.
        _meetings.value = (
            users.map { user -> previous[user.id]?.copy(user = user, lastSeenAt = now) ?: Meeting("live-${user.id}", user, "ble", now, now).also { addNotification("meeting", "Кто-то рядом", "Рядом появилась анкета ${user.nickname}", "home", "live-${user.id}") } } +
                _meetings.value
            )
            .groupBy { it.user.id }
            .map { (_, items) -> items.maxBy { it.lastSeenAt.time } }
            .sortedByDescending { it.lastSeenAt.time }
    }

    /**
     * Tries the server first, and the user it returns replaces the local one.
     */
    suspend fun updateVisibility(context: Context, isVisible: Boolean): Result<Unit> {
        val remote = runCatching {
            ApiClient.initialize(context.applicationContext)
            val updated = bodyOrApiError(ApiClient.userApi.updateMe(UpdateMeRequest(isVisible = isVisible)))
            setAuthenticatedUser(updated.toLocalUser())
        }
        // When the server update fails, only the local user is updated.
        return if (remote.isSuccess) remote else updateVisibility(isVisible)
    }

    /**
     * Changes only the local user; fails when nobody is signed in.
     */
    suspend fun updateVisibility(isVisible: Boolean): Result<Unit> {
        val currentUser = _currentUser.value
            ?: return Result.failure(Exception("Пользователь не авторизован"))
        _currentUser.value = currentUser.copy(isVisible = isVisible)
        return Result.success(Unit)
    }

    /**
     * Sends a gift with an idempotency key. On success it refreshes gifts, chats and economy,
     * ignoring their Results, and returns the server's gift id.
     */
    suspend fun sendGift(
        recipientId: String,
        giftType: String,
        price: Int,
        message: String? = null
    ): Result<String> = runCatching {
        val currentUser = _currentUser.value
            ?: error("Пользователь не авторизован")
        // The same operation key is reused for an identical gift until it has been sent.
        val operationScope = "${currentUser.id}:$recipientId:$giftType:${price.coerceAtLeast(0)}"
        // The scope ties the key to sender, recipient, type and price; a price of -5 is sent and
        // keyed as 0, the same as a free gift.
        val operationId = pendingGiftOperationKeys.getOrPut(operationScope) {
            "android:${UUID.randomUUID()}"
        }
        val response = bodyOrApiError(
            ApiClient.giftsApi.sendGift(
                SendGiftRequest(
                    recipientId,
                    giftType,
                    price.coerceAtLeast(0),
                    operationId,
                    message,
                ),
            ),
        )
        // Reached only on success; a failed send leaves the key, so an identical retry reuses it.
        pendingGiftOperationKeys.remove(operationScope)
        _balance.value = response.senderBalance
        _currentUser.value = currentUser.copy(balance = response.senderBalance)
        refreshReceivedGifts()
        refreshChatsFromServer()
        refreshEconomy()
        response.id
    }

    // Block, unblock, gift and chat-request status operations, which read and update the shared
    // state flows.
    suspend fun sendFreeGift(recipientId: String): Result<String> = sendGift(recipientId, "Привет", price = 0)

    /**
     * Always returns success: a failing server call is swallowed, and the local lists change
     * regardless.
     */
    suspend fun blockUser(userIdToBlock: String): Result<Unit> {
        // Caching the profile matters because the lines below drop the user from nearbyUsers, and
        // unblockUser can restore them only from knownUsers.
        val user = findKnownUser(userIdToBlock)
        if (user != null) {
            knownUsers.value = knownUsers.value + (user.id to user)
        }
        runCatching {
            ApiClient.blocksApi.block(BlockCreateRequest(userIdToBlock)).bodyOrApiError()
        }
        // distinct keeps each list free of duplicates when the same id is blocked twice.
        blockedUsers.value = blockedUsers.value.plus(userIdToBlock).distinct()
        hiddenNearbyUserIds.value = hiddenNearbyUserIds.value.plus(userIdToBlock).distinct()
        nearbyUsers.value = nearbyUsers.value.filterNot { it.id == userIdToBlock }
        return Result.success(Unit)
    }

    /**
     * Always succeeds whatever the server answers, and the local lists are updated either way.
     */
    suspend fun unblockUser(userIdToUnblock: String): Result<Unit> {
        runCatching {
            ApiClient.blocksApi.unblock(userIdToUnblock).bodyOrApiError()
        }
        blockedUsers.value = blockedUsers.value.filterNot { it == userIdToUnblock }
        hiddenNearbyUserIds.value = hiddenNearbyUserIds.value.filterNot { it == userIdToUnblock }
        // Only a cached user returns to the nearby list; if the id is already there,
        // distinctByNewest keeps the re-added copy.
        knownUsers.value[userIdToUnblock]?.let { user ->
            nearbyUsers.value = nearbyUsers.value.plus(user).distinctByNewest { it.id }
        }
        return Result.success(Unit)
    }

    /**
     * Replaces the blocked list with the server's, and caches profiles whose blank statuses get a
     * fixed label per direction.
     */
    suspend fun refreshBlocksFromServer(): Result<Unit> = runCatching {
        val dto = ApiClient.blocksApi.blocks().bodyOrApiError()
        blockedUsers.value = dto.blocked.map { it.userId }
        dto.blocked.forEach { blocked ->
            knownUsers.value = knownUsers.value + (blocked.userId to blocked.toLocalUser("Заблокирован"))
        }
        dto.blockedBy.forEach { blocker ->
            knownUsers.value = knownUsers.value + (blocker.userId to blocker.toLocalUser("Ограничил(а) общение"))
            // The key includes createdAt, so a blocker with a new createdAt is announced again. No
            // first-sync check applies, so blocks that exist at the first refresh are announced
            // too.
            val notificationKey = "blocked_by:${blocker.userId}:${blocker.createdAt}"
            if (notificationKey !in sharedIncomingBlockKeys.value) {
                sharedIncomingBlockKeys.value = sharedIncomingBlockKeys.value + notificationKey
                addNotification(
                    type = "chat",
                    title = "Вас заблокировали",
                    text = "${blocker.nickname} ограничил(а) общение. Чат и поиск рядом с этим пользователем скрыты.",
                    targetRoute = "chat",
                    sourceKey = notificationKey
                )
            }
        }
    }

    /**
     * Local only; an unknown id leaves the list unchanged and still succeeds.
     */
    suspend fun updateChatRequestStatus(requestId: String, status: String): Result<Unit> {
        chatRequests.value = chatRequests.value.map { request ->
            if (request.id == requestId) request.copy(status = status) else request
        }
        return Result.success(Unit)
    }

    /**
     * Merges the active chats the server reports into [chatRequests] and
     * reloads [chatMessages] from the history of every chat the server
     * returns. Notifications for new requests, chats and messages are only
     * posted once the matching set of known ids was already filled.
     */
    suspend fun refreshChatsFromServer(): Result<Unit> = runCatching {
        // Signed out means success with no request.
        val me = _currentUser.value ?: return@runCatching
        val previousRequests = chatRequests.value
        val previousChatIds = sharedKnownChatIds.value
        val previousMessageIds = sharedKnownMessageIds.value
        // A flag is true when its known set is empty; that call then only records ids and posts
        // none of the notifications below.
        val baselineChats = previousChatIds.isEmpty()
        val baselineMessages = previousMessageIds.isEmpty()
        val serverChats = bodyOrApiError(ApiClient.chatsApi.chats())
        // Only active server chats become requests, marked ACCEPTED, with the current user as
        // sender and the other user as recipient.
        val acceptedChats = serverChats
            .filter { it.status == "active" }
            .map { dto ->
                ChatRequest(
                    id = dto.id,
                    senderId = me.id,
                    recipientId = dto.otherUserId,
                    status = "ACCEPTED",
                    message = "",
                    otherNickname = dto.otherNickname,
                    otherAvatarUrl = dto.otherAvatarUrl
                )
            }
        // For example, local [r1 PENDING, c2] and a server list of c2 active and c3 closed give
        // [c2, r1]: c3 is dropped because the server listed it but not as active. distinctBy keeps
        // the first copy, so server copies win.
        val merged = (acceptedChats + chatRequests.value.filter { old -> serverChats.none { it.id == old.id } })
            .distinctBy { it.id }
        chatRequests.value = merged
        // Known chat ids only grow and are saved with the notification state.
        sharedKnownChatIds.value = sharedKnownChatIds.value + merged.map { it.id }
        persistNotificationState()
        if (!baselineChats) {
            merged
                .filter { request ->
                    request.status == "PENDING" && previousRequests.none { old -> old.id == request.id }
                }
                .forEach { request ->
                    addNotification("request", "Новый запрос", "Есть новый запрос на общение", "chat", request.id)
                }
        }
        // Stay quiet while no chat ids were known yet.
        if (!baselineChats) {
            acceptedChats
                .filter { it.id !in previousChatIds }
                .forEach { request ->
                    addNotification("chat", "Чат открыт", "Теперь можно написать сообщение", "chat", request.id)
                }
        }
        // A chat whose history fails to load contributes no messages.
        val allMessages = serverChats.flatMap { dto ->
            runCatching { bodyOrApiError(ApiClient.chatsApi.messages(dto.id)) }.getOrDefault(emptyList())
        }
        // Messages are fetched for every server chat, active or not, with one request per chat.
        val messages = allMessages
            .map { dto ->
                ChatMessage(
                    id = dto.id,
                    chatId = dto.chatId,
                    senderId = dto.senderId,
                    text = dto.text,
                    createdAt = parseServerDate(dto.createdAt)
                )
            }
        // The message list is replaced by the server set, so a message kept only locally after a
        // failed send is dropped by the next refresh.
        chatMessages.value = messages.sortedBy { it.createdAt }
        sharedKnownMessageIds.value = sharedKnownMessageIds.value + messages.map { it.id }
        persistNotificationState()
        // Messages sent by the current user never notify, and the notification text is cut to 80
        // characters.
        if (!baselineMessages) {
            messages
                .filter { message -> message.id !in previousMessageIds && message.senderId != me.id }
                .forEach { message ->
                    addNotification("message", "Новое сообщение", message.text.take(80), "chat", message.id)
                }
        }
    }

    /**
     * Checks run in order and each returns a failure before any request: signed in, chat accepted,
     * non-blank text, length, then blocked words.
     */
    suspend fun sendChatMessage(chatId: String, text: String): Result<Unit> {
        val sender = _currentUser.value ?: return Result.failure(Exception("Пользователь не авторизован"))
        // The chat must be in the local request list with status ACCEPTED; refreshChatsFromServer
        // sets that for active server chats.
        val chat = chatRequests.value.firstOrNull { it.id == chatId && it.status == "ACCEPTED" }
            ?: return Result.failure(Exception("Чат ещё не активен"))
        val clean = text.trim()
        if (clean.isBlank()) return Result.failure(Exception("Сообщение пустое"))
        // Length is counted after trimming, so 500 characters pass and 501 fail.
        if (clean.length > 500) return Result.failure(Exception("Сообщение слишком длинное"))
        if (containsProfanity(clean)) return Result.failure(Exception("Сообщение содержит запрещённые слова"))
        // The message is kept locally even when the server call fails; server values win when present.
        val uploaded = runCatching {
            bodyOrApiError(ApiClient.chatsApi.sendMessage(chatId, SendMessageRequest(clean)))
        }.getOrNull()
        // Each field takes the server value when the upload succeeded; otherwise it falls back to
        // a random UUID, the sender, the trimmed text and the current time.
        chatMessages.value = chatMessages.value + ChatMessage(
            uploaded?.id ?: UUID.randomUUID().toString(),
            chat.id,
            uploaded?.senderId ?: sender.id,
            uploaded?.text ?: clean,
            uploaded?.createdAt?.let(::parseServerDate) ?: Date(),
        )
        return Result.success(Unit)
    }

    /**
     * Resolves a profile from local state only, with no request. The first match wins, in this
     * order: current user, nearby, meetings, cache, chat requests, gifts, guests. Chat and gift
     * matches yield made-up profiles marked as contacts.
     */
    private fun findKnownUser(userId: String): User? =
        _currentUser.value?.takeIf { it.id == userId }
            ?: nearbyUsers.value.firstOrNull { it.id == userId }
            ?: _meetings.value.firstOrNull { it.user.id == userId }?.user
            ?: knownUsers.value[userId]
            ?: chatRequests.value.firstOrNull { it.senderId == userId || it.recipientId == userId }?.let { chat ->
                User(
                    id = userId,
                    nickname = chat.otherNickname?.takeIf(String::isNotBlank)
                        ?: "Пользователь ${userId.take(4)}",
                    avatarUrl = chat.otherAvatarUrl,
                    status = if (chat.status == "ACCEPTED") "Есть активный чат" else "Был запрос на общение",
                    photoUrls = listOfNotNull(chat.otherAvatarUrl),
                    isContact = true,
                )
            }
            ?: _gifts.value.firstOrNull { it.senderId == userId || it.recipientId == userId }?.let { gift ->
                val fromReceived = gift.senderId == userId
                // fromReceived is true when the user sent the gift, so name and avatar come from
                // that side; a blank name falls back to a label with the first four characters of
                // the id.
                User(
                    id = userId,
                    nickname = (if (fromReceived) gift.senderName else gift.recipientName)?.takeIf(String::isNotBlank)
                        ?: "Пользователь ${userId.take(4)}",
                    avatarUrl = if (fromReceived) gift.senderAvatarUrl else gift.recipientAvatarUrl,
                    status = "Есть история подарков",
                    photoUrls = listOfNotNull(if (fromReceived) gift.senderAvatarUrl else gift.recipientAvatarUrl),
                    isContact = true,
                )
            }
            ?: _guests.value.firstOrNull { it.visitorId == userId }?.let { guest ->
                User(id = guest.visitorId, nickname = guest.nickname, avatarUrl = guest.avatarUrl)
            }

    /**
     * Clears the signed-in user, balances, pending keys, per-account lists and notification keys,
     * then saves. Known-id sets, settings, knownUsers, nearbyUsers, outgoing views, SharedAppState
     * and the stored tokens are left as they are.
     */
    fun signOut() {
        _currentUser.value = null
        _balance.value = 0
        _economyOperations.value = emptyList()
        pendingGiftOperationKeys.clear()
        pendingTestCreditKeys.clear()
        chatRequests.value = emptyList()
        chatMessages.value = emptyList()
        blockedUsers.value = emptyList()
        _gifts.value = emptyList()
        _guests.value = emptyList()
        _meetings.value = emptyList()
        _notifications.value = emptyList()
        sharedNotificationKeys.value = emptySet()
        sharedDismissedNotificationKeys.value = emptySet()
        sharedIncomingBlockKeys.value = emptySet()
        // Saved before the hidden list is cleared; that list is not persisted, so the order has no
        // effect on what is stored.
        persistNotificationState()
        hiddenNearbyUserIds.value = emptyList()
    }

    /**
     * Marks the notifications of the given types read and records their keys as dismissed; with no
     * types nothing changes, but the state is still saved.
     */
    fun markNotificationsRead(vararg types: String) {
        val selectedTypes = types.toSet()
        // Dismissed keys make addNotification refuse the same event later, even after it has been
        // trimmed from the list or reloaded.
        val readKeys = sharedDismissedNotificationKeys.value + _notifications.value
            .filter { it.type in selectedTypes }
            .map { it.stableEventKey() }
        sharedDismissedNotificationKeys.value = readKeys
        _notifications.value = _notifications.value.map { notification ->
            if (notification.type in selectedTypes) notification.copy(isRead = true) else notification
        }
        persistNotificationState()
    }

    /**
     * Settings take effect at once for playAttentionSignal and are saved with the rest of the
     * notification state.
     */
    fun updateNotificationSettings(settings: NotificationSettings) {
        _notificationSettings.value = settings
        persistNotificationState()
    }

    /**
     * Every notification passes through here. It builds the key type:sourceKey and returns early
     * if that key is dismissed or already seen. Otherwise it records the key, puts the
     * notification first, caps the list, saves and plays the signal.
     */
    private fun addNotification(
        type: String,
        title: String,
        text: String,
        targetRoute: String? = null,
        sourceKey: String = "$title:$text:$targetRoute"
    ) {
        // For example, type gift with source key g1 gives key "gift:g1", so the same gift can
        // never produce a second notification.
        val eventKey = "$type:$sourceKey"
        if (eventKey in sharedDismissedNotificationKeys.value) return
        if (eventKey in sharedNotificationKeys.value) return
        sharedNotificationKeys.value = sharedNotificationKeys.value + eventKey
        _notifications.value = (listOf(
            AppNotification(type = type, title = title, text = text, targetRoute = targetRoute, eventKey = eventKey)
        ) + _notifications.value).take(100)
        persistNotificationState()
        playAttentionSignal()
    }

    /**
     * Notifications loaded from JSON may lack eventKey; the rebuilt key equals the one
     * addNotification creates with its default sourceKey.
     */
    private fun AppNotification.stableEventKey(): String =
        eventKey ?: "$type:$title:$text:$targetRoute"

    /**
     * Does nothing until loadNotificationState has stored a context; each effect runs in
     * runCatching, so a missing service or tone failure does not stop the notification.
     */
    private fun playAttentionSignal() {
        val context = sharedAppContext ?: return
        val settings = _notificationSettings.value
        if (settings.vibrationEnabled) {
            runCatching {
                // From API 31 the default vibrator comes from VibratorManager; older versions use
                // the deprecated vibrator service. The vibration lasts 180 ms at default
                // amplitude.
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                        .let { it as VibratorManager }
                        .defaultVibrator
                } else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
        if (settings.soundEnabled) {
            // Plays on the notification stream at volume 55 on ToneGenerator's 0–100 scale, for
            // 120 ms.
            runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55).startTone(ToneGenerator.TONE_PROP_ACK, 120) }
        }
    }

    /**
     * Restores notification state from SharedPreferences and remembers the application context for
     * persistence and signals.
     */
    private fun loadNotificationState(context: Context) {
        // Runs once per process: later calls, with any context, return here.
        if (sharedAppContext != null) return
        sharedAppContext = context.applicationContext
        val prefs = context.getSharedPreferences("shysignal_notifications", Context.MODE_PRIVATE)
        val gson = Gson()
        // Each key is parsed on its own: malformed JSON leaves that flow at its current value, and
        // orEmpty turns a JSON null into an empty collection.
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
        if (prefs.getInt("notification_schema_version", 0) < NOTIFICATION_SCHEMA_VERSION) {
            // A missing version reads as 0, so older data is wiped too. Only notifications and
            // their keys are cleared; settings, known ids and block keys survive. The save records
            // the current version, so the wipe runs once.
            _notifications.value = emptyList()
            sharedNotificationKeys.value = emptySet()
            sharedDismissedNotificationKeys.value = emptySet()
            persistNotificationState()
        }
    }

    /**
     * Does nothing before initialize stored a context. Otherwise it writes every piece of
     * notification state on each call, and apply saves asynchronously.
     */
    private fun persistNotificationState() {
        val context = sharedAppContext ?: return
        val gson = Gson()
        // The file name and keys must match those read in loadNotificationState, or saved state
        // would not be found on the next start.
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
            .putInt("notification_schema_version", NOTIFICATION_SCHEMA_VERSION)
            .apply()
    }

    /**
     * Sets the user, copies its balance into the balance flow, then rebuilds guests for that user;
     * every successful sign-in path ends here.
     */
    private fun setAuthenticatedUser(user: User) {
        _currentUser.value = user
        _balance.value = user.balance
        refreshGuestsForCurrentUser()
    }

    /**
     * Rebuilds the guest list from locally recorded views of the current user's profile made since
     * the start of the current day in Moscow time; signed out leaves the list unchanged.
     */
    fun refreshGuestsForCurrentUser() {
        val current = _currentUser.value ?: return
        // For example, at 01:30 Moscow time the cutoff is 00:00 Moscow time that day, so views
        // from 23:59 the day before are left out.
        val moscowDayStart = ZonedDateTime.now(ZoneId.of("Europe/Moscow"))
            .toLocalDate()
            .atStartOfDay(ZoneId.of("Europe/Moscow"))
            .toInstant()
            .toEpochMilli()
        _guests.value = sharedOutgoingProfileViews.value
            .filter { it.profileOwnerId == current.id }
            .filter { it.visitedAt.time >= moscowDayStart }
            .sortedByDescending { it.visitedAt }
    }

    // Keeps only the last occurrence of each key, preserving the original order.
    private fun <T, K> List<T>.distinctByNewest(selector: (T) -> K): List<T> {
        // For [a1, b, a2] keyed by letter, the reversed list [a2, b, a1] keeps a2 and b, and
        // reversing again gives [b, a2].
        val seen = mutableSetOf<K>()
        return asReversed().filter { seen.add(selector(it)) }.asReversed()
    }

    /**
     * Missing fields get fixed defaults: empty email and status, gender "female", searchMode
     * "opposite", intentMode "not_sure"; the gallery holds only the avatar.
     */
    private fun UserDto.toLocalUser(): User =
        User(
            id = id,
            email = email.orEmpty(),
            nickname = nickname,
            status = bio.orEmpty(),
            avatarUrl = avatarUrl,
            photoUrls = avatarUrl?.let { listOf(it) } ?: emptyList(),
            gender = gender ?: "female",
            searchMode = searchMode ?: "opposite",
            intentMode = intentMode ?: "not_sure",
            birthDate = birthDate,
            isVisible = isVisible,
            isEmailVerified = isEmailVerified,
            balance = balance
        )

    /**
     * An unparseable visit time becomes the current time, which makes the visit the newest and
     * gives it a guest key never seen before.
     */
    private fun GuestDto.toLocalGuest(): GuestVisit =
        GuestVisit(
            visitorId = visitorId,
            profileOwnerId = profileOwnerId,
            nickname = nickname,
            avatarUrl = avatarUrl,
            visitedAt = runCatching { Date.from(OffsetDateTime.parse(visitedAt).toInstant()) }.getOrDefault(Date())
        )

    /**
     * Copies the server fields one to one; only createdAt is converted, through parseServerDate.
     */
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
     * A blank or missing server status is replaced by statusText, which differs for blocked users
     * and for users who blocked the current user.
     */
    private fun BlockProfileDto.toLocalUser(statusText: String): User =
        User(
            id = userId,
            nickname = nickname,
            status = status?.takeIf { it.isNotBlank() } ?: statusText,
            avatarUrl = avatarUrl,
            photoUrls = listOfNotNull(avatarUrl),
            isVisible = true
        )

    /**
     * Builds a Meeting and a minimal profile from one encounter, with fixed status and distance
     * texts and the avatar as the only photo.
     */
    private fun EncounterDto.toLocalMeeting(): Meeting {
        // This is parsed once and reused, so the user's lastSeen and the meeting's lastSeenAt are
        // equal even when parsing falls back to the current time.
        val lastSeen = parseServerDate(lastSeenAt)
        return Meeting(
            id = id,
            user = User(
                id = seenUserId,
                nickname = nickname,
                status = "Встречались рядом",
                avatarUrl = avatarUrl,
                photoUrls = listOfNotNull(avatarUrl),
                isVisible = true,
                distanceHint = "был рядом недавно",
                lastSeen = lastSeen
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
     * The same string always gives the same value in 0..359; for example, a hash of -725 gives 725
     * % 360 = 5.
     */
    private fun stableBearing(value: String): Int =
        Math.abs(value.hashCode()) % 360

    private fun directionHint(bearing: Int): String {
        val directions = listOf("север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад", "северо-запад")
        // Adding 22 before integer division centres each 45-degree sector: bearings 0–22 give
        // index 0, 23–67 give 1, and 338–359 give 8, which % 8 wraps to 0.
        return directions[((bearing + 22) / 45) % directions.size]
    }

    /**
     * Returns true when any listed fragment occurs anywhere in the normalized text, so it also
     * matches inside longer words.
     */
    private fun containsProfanity(text: String): Boolean {
        // Lowercases, folds one letter into another, and removes everything outside the listed
        // letter ranges, a–z and digits, so "a.b c" becomes "abc" and separators cannot split a
        // fragment.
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

    /**
     * Owns the process-wide state: every LocalDataStore reads and writes these same flows and
     * maps, so they outlive any single store instance.
     */
    private companion object {
        const val NOTIFICATION_PREFS = "shysignal_notifications"
        const val KEY_NOTIFICATIONS = "notifications"
        const val KEY_NOTIFICATION_KEYS = "notification_keys"
        const val KEY_NOTIFICATION_SETTINGS = "notification_settings"
        const val KEY_KNOWN_MESSAGE_IDS = "known_message_ids"
        const val KEY_KNOWN_CHAT_IDS = "known_chat_ids"
        const val KEY_KNOWN_MEETING_IDS = "known_meeting_ids"
        const val KEY_KNOWN_GUEST_KEYS = "known_guest_keys"
        const val KEY_KNOWN_GIFT_IDS = "known_gift_ids"
        const val KEY_DISMISSED_NOTIFICATION_KEYS = "dismissed_notification_keys"
        const val KEY_INCOMING_BLOCK_KEYS = "incoming_block_keys"
        const val KEY_NOTIFICATION_SCHEMA_VERSION = "notification_schema_version"
        /**
         * Raising this value makes the next load wipe the stored notifications and their keys
         * once.
         */
        const val NOTIFICATION_SCHEMA_VERSION = 2
        /**
         * Set only by loadNotificationState, to the application context; null until then, which
         * turns off persistence and signals.
         */
        private var sharedAppContext: Context? = null

        private val sharedCurrentUser = MutableStateFlow<User?>(null)
        private val sharedBalance = MutableStateFlow(0)
        private val sharedEconomyOperations = MutableStateFlow<List<EconomyOperation>>(emptyList())
        /**
         * A ConcurrentHashMap, so putIfAbsent, getOrPut and remove act on shared entries from
         * concurrent suspend calls.
         */
        private val sharedPendingGiftOperationKeys = ConcurrentHashMap<String, String>()
        private val sharedPendingTestCreditKeys = ConcurrentHashMap<Int, String>()
        private val sharedChatRequests = MutableStateFlow<List<ChatRequest>>(emptyList())
        private val sharedChatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
        private val sharedBlockedUsers = MutableStateFlow<List<String>>(emptyList())
        private val sharedGifts = MutableStateFlow<List<Gift>>(emptyList())
        private val sharedNearbyUsers = MutableStateFlow<List<User>>(emptyList())
        private val sharedKnownUsers = MutableStateFlow<Map<String, User>>(emptyMap())
        private val sharedMeetings = MutableStateFlow<List<Meeting>>(emptyList())
        private val sharedNotifications = MutableStateFlow<List<AppNotification>>(emptyList())
        private val sharedNotificationSettings = MutableStateFlow(NotificationSettings())
        /**
         * Every event key ever added, persisted, used to drop duplicates; cleared by signOut and
         * by a schema upgrade.
         */
        private val sharedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        /**
         * Keys of notifications marked read; addNotification refuses these keys, and signOut and a
         * schema upgrade clear them.
         */
        private val sharedDismissedNotificationKeys = MutableStateFlow<Set<String>>(emptySet())
        // Keys of incoming block notifications already shown, so each block is announced once
        private val sharedIncomingBlockKeys = MutableStateFlow<Set<String>>(emptySet())
        /**
         * These known sets only grow, are persisted, and survive signOut; an empty set marks a
         * first sync for its refresh method.
         */
        private val sharedKnownGiftIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownGuestKeys = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMeetingIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownChatIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedKnownMessageIds = MutableStateFlow<Set<String>>(emptySet())
        private val sharedHiddenNearbyUserIds = MutableStateFlow<List<String>>(emptyList())
        private val sharedGuests = MutableStateFlow<List<GuestVisit>>(emptyList())
        /**
         * Views recorded by markProfileViewed, kept in memory only; guest refreshes read the
         * entries whose owner is the current user.
         */
        private val sharedOutgoingProfileViews = MutableStateFlow<List<GuestVisit>>(emptyList())
    }
}

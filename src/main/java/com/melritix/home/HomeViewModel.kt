/*
 * Runs the home screen. It merges local data-store flows (current user, gifts, chat requests,
 * guests, hidden users) into one HomeState. When visibility is turned on, it gets a temporary code
 * from the presence API and advertises it over BLE. It then scans for other devices' codes,
 * resolves each one through the server into a User, and republishes a sorted nearby list, while a
 * repeating job drops codes that have gone quiet. Turning visibility off, or a stop event from the
 * advertiser, tears down advertising, both jobs and the three per-code maps, all of which are
 * touched from coroutines in viewModelScope.
 */
package com.melritix.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.ble.BleScanner
import com.melritix.ble.BleVisibilityManager
import com.melritix.core.network.ApiClient
import com.melritix.core.network.NearbyUserDto
import com.melritix.core.network.ResolvePresenceRequest
import com.melritix.core.network.RotatePresenceRequest
import com.melritix.core.network.bodyOrApiError
import com.melritix.data.LocalDataStore
import com.melritix.data.User
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val dataStore = LocalDataStore()
    private val bleVisibility = BleVisibilityManager(application)
    private val bleScanner = BleScanner(application)
    private val appContext = application.applicationContext
    private var scanJob: Job? = null
    private var cleanupJob: Job? = null
    /**
     * Code this device is currently advertising; scan results carrying it are skipped so the user
     * never sees themselves. It is set before advertising starts and cleared on stop.
     */
    private var ownPresenceCode: String? = null
    /**
     * Resolved users keyed by presence code. An entry is added only when the server says the code
     * is visible and returns a user.
     */
    private val nearbyByCode = mutableMapOf<String, User>()
    /**
     * Latest scanner sighting time per code; only the cleanup loop reads it, to expire entries.
     */
    private val lastSeenAtByCode = mutableMapOf<String, Long>()
    /**
     * Time of the last server resolve attempt per code. It is written before the request, so
     * failed attempts also count toward the throttle.
     */
    private val lastResolveAttemptByCode = mutableMapOf<String, Long>()

    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state.asStateFlow()

    init {
        loadUserData()
        viewModelScope.launch {
            dataStore.refreshEconomy()
            // runCatching lets a failed gifts refresh fall through, so the guests refresh still
            // runs.
            runCatching { dataStore.refreshReceivedGifts() }
            dataStore.refreshGuestsFromServer()
        }
        viewModelScope.launch {
            dataStore.gifts.collect { gifts ->
                val userId = dataStore.currentUser.value?.id
                // Recomputed on every emission, so the count changes only when the gifts flow
                // emits, not at the day boundary itself.
                val startOfDay = moscowDayStartMillis()
                val receivedToday = gifts.filter {
                    // With no signed-in user, userId is null and the count is 0.
                    userId != null && it.recipientId == userId && it.createdAt.time >= startOfDay
                }
                _state.value = _state.value.copy(giftsReceivedToday = receivedToday.size)
            }
        }
        viewModelScope.launch {
            dataStore.chatRequestsFlow.collect { requests ->
                _state.value = _state.value.copy(pendingChatRequests = requests.count { it.status == "PENDING" })
            }
        }
        viewModelScope.launch {
            dataStore.guests.collect { guests ->
                _state.value = _state.value.copy(guestVisitCount = guests.size)
            }
        }
        viewModelScope.launch {
            // The emitted value is ignored because publishNearbyUsers reads the flow's current
            // value itself.
            dataStore.hiddenNearbyUserIdsFlow.collect {
                publishNearbyUsers()
            }
        }
    }

    private fun loadUserData() {
        viewModelScope.launch {
            dataStore.currentUser.collect { user ->
                user?.let {
                    // isVisible is read from the advertiser on each user emission, so the flag
                    // follows actual BLE advertising.
                    _state.value = _state.value.copy(
                        isVisible = bleVisibility.isAdvertising(),
                        balance = it.balance
                    )
                }
            }
        }
    }

    private fun loadStatistics() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isBusy = false)
        }
    }

    /**
     * Toggling flips the visible flag as currently shown in state, not the advertiser's live
     * status.
     */
    fun toggleVisibility() = setVisibility(!_state.value.isVisible)
    fun enableVisibility() = setVisibility(true)
    fun disableVisibility() = setVisibility(false)

    /**
     * BLE is started or stopped first, and the server visibility is updated only afterwards. If
     * BLE cannot start, no server call is made and the user stays hidden.
     */
    private fun setVisibility(visible: Boolean) {
        viewModelScope.launch {
            try {
                if (visible) {
                    val started = startBluetoothDiscovery()
                    if (!started) {
                        // Falls back to a generic message when the advertiser reports no specific
                        // readiness error.
                        val message = bleVisibility.readinessError() ?: "Bluetooth не готов для режима видимости"
                        _state.value = _state.value.copy(
                            isVisible = false,
                            statusMessage = message,
                            errorMessage = message
                        )
                        return@launch
                    }
                } else {
                    stopBluetoothDiscovery()
                }

                val result = dataStore.updateVisibility(getApplication(), visible)
                if (result.isSuccess) {
                    _state.value = _state.value.copy(isVisible = visible, errorMessage = null)
                }
                // A failed update leaves the user hidden: an enable just made is undone, so BLE
                // never runs while the state shows not visible.
                result.exceptionOrNull()?.let {
                    if (visible) stopBluetoothDiscovery()
                    _state.value = _state.value.copy(isVisible = false, errorMessage = it.message)
                }
            } catch (e: Exception) {
                // Unexpected exceptions only set the error and leave isVisible as it was.
                _state.value = _state.value.copy(errorMessage = e.message)
            }
        }
    }

    private suspend fun startBluetoothDiscovery(): Boolean {
        // Null means the code request failed for any reason, so advertising is never attempted.
        val code = issuePresenceCode() ?: run {
            _state.value = _state.value.copy(
                statusMessage = "Защищённый Presence API недоступен",
                errorMessage = "Не удалось получить временный код. Видимость не включена — попробуйте позже."
            )
            return false
        }
        ownPresenceCode = code.code
        // The callback runs for each advertiser event. A running event keeps isVisible and clears
        // the error. A stopped event marks the user hidden on the server, tears discovery down,
        // then sets the error again after the teardown.
        val result = bleVisibility.startAdvertising(code.code) { event ->
            viewModelScope.launch {
                _state.value = _state.value.copy(
                    isVisible = if (event.running) _state.value.isVisible else false,
                    statusMessage = event.message,
                    errorMessage = if (event.running) null else event.message
                )
                if (!event.running) {
                    dataStore.updateVisibility(getApplication(), false)
                    stopBluetoothDiscovery(event.message)
                    _state.value = _state.value.copy(errorMessage = event.message)
                }
            }
        }
        _state.value = _state.value.copy(statusMessage = "${result.message}: защищённый временный код")
        // Without advertising there is no scan; the caller turns this false into a readiness
        // error.
        if (!result.started) return false

        // The old scan is cancelled first, so repeated enables never leave two collectors feeding
        // the maps.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            bleScanner.scanFlow { status ->
                _state.value = _state.value.copy(statusMessage = status)
            }.collect { presence ->
                if (presence.id == ownPresenceCode) return@collect
                // The sighting time is recorded even when the resolve below is throttled, which
                // keeps the entry from expiring.
                lastSeenAtByCode[presence.id] = presence.lastSeenAt
                // This call suspends the collector, so the next scan result waits for the server
                // round trip.
                resolvePresence(presence.id, presence.rssi, presence.lastSeenAt)
                publishNearbyUsers()
            }
        }

        cleanupJob?.cancel()
        cleanupJob = viewModelScope.launch {
            while (true) {
                // Republishes every 5 s while discovery runs, without codes unseen for 30 s, so
                // users who left range drop off; this does not recompute lastSignalSeconds.
                delay(5_000)
                val staleBefore = System.currentTimeMillis() - 30_000
                // For example, at now = 100_000 ms any code last seen before 70_000 is removed
                // from both maps. lastResolveAttemptByCode is not trimmed here.
                lastSeenAtByCode.filterValues { it < staleBefore }.keys.forEach { nearbyByCode.remove(it); lastSeenAtByCode.remove(it) }
                publishNearbyUsers()
            }
        }
        return true
    }

    /**
     * The advertiser's stop event passes its own message in place of this default.
     */
    private fun stopBluetoothDiscovery(status: String = "BLE-видимость выключена") {
        bleVisibility.stopAdvertising()
        scanJob?.cancel()
        scanJob = null
        cleanupJob?.cancel()
        cleanupJob = null
        ownPresenceCode = null
        nearbyByCode.clear()
        lastSeenAtByCode.clear()
        lastResolveAttemptByCode.clear()
        // Also empties the store's nearby list, so other readers do not keep stale users.
        dataStore.replaceNearbyUsers(emptyList())
        _state.value = _state.value.copy(nearbyUsers = emptyList(), statusMessage = status)
    }

    private suspend fun issuePresenceCode(): IssuedPresenceCode? {
        return try {
            // Initialization runs before every code request.
            ApiClient.initialize(getApplication())
            // Location is optional; its fields are sent as null when there is no permission or no
            // fix.
            val approximateLocation = lastKnownApproxLocation()
            val response = bodyOrApiError(
                ApiClient.presenceApi.rotateCode(
                    RotatePresenceRequest(
                        approximateLat = approximateLocation?.lat,
                        approximateLon = approximateLocation?.lon,
                        accuracyMeters = approximateLocation?.accuracyMeters
                    )
                )
            )
            IssuedPresenceCode(code = response.code)
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun resolvePresence(code: String, rssi: Int, lastSeenAt: Long) {
        val now = System.currentTimeMillis()
        // Each code is resolved at most once per 8 seconds
        val lastAttempt = lastResolveAttemptByCode[code] ?: 0L
        // The first attempt passes because the default is 0. For example, after an attempt at
        // 10_000 ms, a sighting at 15_000 is skipped and one at 18_000 goes through.
        if (now - lastAttempt < 8_000) return
        lastResolveAttemptByCode[code] = now

        try {
            val approximateLocation = lastKnownApproxLocation()
            val response = bodyOrApiError(
                ApiClient.presenceApi.resolveCode(
                    ResolvePresenceRequest(
                        code = code,
                        rssi = rssi,
                        approximateLat = approximateLocation?.lat,
                        approximateLon = approximateLocation?.lon,
                        accuracyMeters = approximateLocation?.accuracyMeters
                    )
                )
            )
            // A code the server reports as not visible does not remove an existing entry; that
            // entry stays until the cleanup loop expires it.
            if (response.visible) {
                response.user?.let { nearbyByCode[code] = it.toLocalUser(lastSeenAt) }
            }
        } catch (e: Exception) {
            // A failed resolve only changes the status text. It clears the error and keeps any
            // user already stored for the code.
            _state.value = _state.value.copy(
                statusMessage = "Защищённая проверка сигнала временно недоступна",
                errorMessage = null
            )
        }
    }

    private data class ApproxLocation(val lat: Double, val lon: Double, val accuracyMeters: Int)

    @SuppressLint("MissingPermission")
    private fun lastKnownApproxLocation(): ApproxLocation? {
        val hasFine = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        /**
         * Either location permission is enough.
         */
        if (!hasFine && !hasCoarse) return null
        val manager = appContext.getSystemService(LocationManager::class.java) ?: return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        /**
         * Picks the newest last-known fix among enabled providers; a provider that throws is
         * treated as having no fix.
         */
        val best = providers.mapNotNull { provider ->
            runCatching { if (manager.isProviderEnabled(provider)) manager.getLastKnownLocation(provider) else null }.getOrNull()
        }.maxByOrNull { it.time } ?: return null
        return ApproxLocation(
            lat = best.latitude,
            lon = best.longitude,
            accuracyMeters = best.accuracy.takeIf { it > 0f }?.toInt()?.coerceAtLeast(25) ?: 150,
        )
    }

    private data class IssuedPresenceCode(val code: String)

    private fun publishNearbyUsers() {
        /**
         * Hidden users are matched by user id, not by presence code.
         */
        val hidden = dataStore.hiddenNearbyUserIdsFlow.value.toSet()
        val sorted = nearbyByCode.values
            .filterNot { it.id in hidden }
            .sortedBy { it.lastSignalSeconds ?: Int.MAX_VALUE }
        dataStore.replaceNearbyUsers(sorted)
        _state.value = _state.value.copy(nearbyUsers = sorted)
    }

    private fun NearbyUserDto.toLocalUser(seenAt: Long): User {
        // Example: a sighting 4_500 ms ago gives 4. A sighting time later than the current clock
        // gives a negative age, which is clamped to 0.
        val ageSeconds = ((System.currentTimeMillis() - seenAt) / 1000).toInt().coerceAtLeast(0)
        // Missing server fields get fixed defaults here, and every nearby user is marked visible.
        return User(
            id = id,
            nickname = nickname,
            status = bio ?: "Рядом сейчас",
            avatarUrl = avatarUrl,
            gender = gender ?: "female",
            searchMode = searchMode ?: "opposite",
            intentMode = intentMode ?: "not_sure",
            isVisible = true,
            distanceHint = distanceHint ?: "рядом сейчас",
            distanceMeters = distanceMeters,
            bearingDegrees = bearingDegrees,
            directionHint = directionHint,
            mapRadiusMeters = mapRadiusMeters,
            lastSignalSeconds = ageSeconds,
        )
    }

    private fun moscowDayStartMillis(): Long {
        // The day start uses Europe/Moscow whatever the device time zone is.
        return ZonedDateTime.now(ZoneId.of("Europe/Moscow"))
            .toLocalDate()
            .atStartOfDay(ZoneId.of("Europe/Moscow"))
            .toInstant()
            .toEpochMilli()
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    /**
     * Both a failed Result and a thrown exception end up in errorMessage; success leaves the state
     * unchanged.
     */
    fun sendPaidGift(priceShy: Int, recipientUserId: String, giftTitle: String = "PAID") {
        viewModelScope.launch {
            try {
                val result = dataStore.sendGift(recipientUserId, giftTitle, priceShy)
                result.exceptionOrNull()?.let { _state.value = _state.value.copy(errorMessage = it.message) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = e.message)
            }
        }
    }

    /**
     * Takes the same path as the paid gift, with a price of 0.
     */
    fun sendFreeGift(recipientUserId: String, giftTitle: String = "FREE") {
        viewModelScope.launch {
            try {
                val result = dataStore.sendGift(recipientUserId, giftTitle, 0)
                result.exceptionOrNull()?.let { _state.value = _state.value.copy(errorMessage = it.message) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = e.message)
            }
        }
    }
}

/*
 * Keeps the profile screen's state in one StateFlow and changes it only by copying the current
 * value with some fields replaced. On creation it follows the signed-in user from LocalDataStore;
 * loadUser with an id swaps that for a single fetch of another user. Edits go into separate
 * editing* drafts that saveProfile commits. Avatar uploads, visibility changes and gifts each call
 * the data store in a coroutine and report failures through errorMessage.
 */
package com.melritix.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.data.LocalDataStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Every load, upload, save, visibility change and gift sent from this view model goes through
     * this one instance.
     */
    private val dataStore = LocalDataStore()
    
    /**
     * Each mutator writes back a copy of the current value, so fields a copy does not name keep
     * their old values.
     */
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state.asStateFlow()
    /**
     * Holds the job from the latest loadUser call so the next call can cancel it. Otherwise the
     * current-user collector would keep overwriting the state after another user's profile was
     * loaded.
     */
    private var userSubscription: Job? = null
    
    init {
        // Starts following the signed-in user as soon as the view model exists.
        loadUser()
    }

    fun loadUser(userId: String? = null) {
        // Cancelling first ensures only one load at a time can write to the state.
        userSubscription?.cancel()
        userSubscription = viewModelScope.launch {
            if (userId == null) {
                // This collect keeps running while the flow emits. Each non-null user refreshes
                // the profile and also resets the editing drafts, which discards any unsaved
                // edits. Null emissions are skipped, and the last profile stays in place.
                dataStore.currentUser.collect { user ->
                    user?.let {
                        // An empty photo list falls back to the avatar alone. For example, photos
                        // [] with avatar "a" gives ["a"], and with no avatar it gives [].
                        _state.value = _state.value.copy(
                            nickname = it.nickname,
                            status = it.status,
                            avatarUrl = it.avatarUrl,
                            photoUrls = it.photoUrls.ifEmpty { listOfNotNull(it.avatarUrl) },
                            isVisible = it.isVisible,
                            editingNickname = it.nickname,
                            editingStatus = it.status,
                            searchMode = it.searchMode,
                            intentMode = it.intentMode,
                            editingSearchMode = it.searchMode,
                            editingIntentMode = it.intentMode,
                            distanceHint = it.distanceHint,
                            distanceMeters = it.distanceMeters,
                            bearingDegrees = it.bearingDegrees,
                            directionHint = it.directionHint,
                            mapRadiusMeters = it.mapRadiusMeters,
                            lastSignalSeconds = it.lastSignalSeconds
                        )
                    }
                }
            } else {
                // The profile is marked as viewed before it is fetched, so the mark is made even
                // when getUser fails.
                dataStore.markProfileViewed(userId)
                // A one-time read: later changes to this user are not shown until loadUser is
                // called again.
                dataStore.getUser(userId).onSuccess { user ->
                    _state.value = _state.value.copy(
                        nickname = user.nickname,
                        status = user.status,
                        avatarUrl = user.avatarUrl,
                        photoUrls = user.photoUrls.ifEmpty { listOfNotNull(user.avatarUrl) },
                        isVisible = user.isVisible,
                        editingNickname = user.nickname,
                        editingStatus = user.status,
                        searchMode = user.searchMode,
                        intentMode = user.intentMode,
                        editingSearchMode = user.searchMode,
                        editingIntentMode = user.intentMode,
                        distanceHint = user.distanceHint,
                        distanceMeters = user.distanceMeters,
                        bearingDegrees = user.bearingDegrees,
                        directionHint = user.directionHint,
                        mapRadiusMeters = user.mapRadiusMeters,
                        lastSignalSeconds = user.lastSignalSeconds
                    )
                }.onFailure {
                    // Only the error is set; the fields from the profile shown before stay as they
                    // were.
                    _state.value = _state.value.copy(
                        errorMessage = "Пользователь не найден"
                    )
                }
            }
        }
    }
    
    /**
     * Copies the shown values into the drafts so editing starts from what the user sees.
     */
    fun startEditing() {
        _state.value = _state.value.copy(
            isEditing = true,
            editingNickname = _state.value.nickname,
            editingStatus = _state.value.status,
            editingSearchMode = _state.value.searchMode,
            editingIntentMode = _state.value.intentMode
        )
    }
    
    /**
     * Throws away the drafts by copying the shown values back into them. The data store is not
     * called.
     */
    fun cancelEditing() {
        _state.value = _state.value.copy(
            isEditing = false,
            editingNickname = _state.value.nickname,
            editingStatus = _state.value.status,
            editingSearchMode = _state.value.searchMode,
            editingIntentMode = _state.value.intentMode
        )
    }
    
    /**
     * These updaters change only the drafts; nothing is stored until saveProfile runs.
     */
    fun updateEditingNickname(nickname: String) {
        _state.value = _state.value.copy(editingNickname = nickname)
    }
    
    fun updateEditingStatus(status: String) {
        _state.value = _state.value.copy(editingStatus = status)
    }

    fun updateEditingSearchMode(searchMode: String) {
        _state.value = _state.value.copy(editingSearchMode = searchMode)
    }

    fun updateEditingIntentMode(intentMode: String) {
        _state.value = _state.value.copy(editingIntentMode = intentMode)
    }
    
    /**
     * saveProfile later sends this avatarUrl together with the drafts.
     */
    fun updateAvatar(uri: String) {
        viewModelScope.launch {
            try {
                dataStore.uploadAvatar(getApplication(), uri).onSuccess { avatarUrl ->
                    val photos = (_state.value.photoUrls + avatarUrl).distinct().takeLast(5)
                    _state.value = _state.value.copy(
                        avatarUrl = avatarUrl,
                        photoUrls = photos
                    )
                }.onFailure { throwable ->
                    _state.value = _state.value.copy(errorMessage = throwable.message)
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the call itself, as opposed to failures returned in
                // the Result.
                _state.value = _state.value.copy(errorMessage = e.message)
            }
        }
    }
    
    fun saveProfile() {
        viewModelScope.launch {
            try {
                // Each of the three exits below sets isLoading back to false.
                _state.value = _state.value.copy(isLoading = true)
                dataStore.updateUserProfile(
                    context = getApplication(),
                    nickname = _state.value.editingNickname,
                    status = _state.value.editingStatus,
                    searchMode = _state.value.editingSearchMode,
                    intentMode = _state.value.editingIntentMode,
                    avatarUrl = _state.value.avatarUrl
                ).onSuccess {
                    // On success the drafts become the shown values and editing ends. avatarUrl is
                    // left alone because it was already sent from the state.
                    _state.value = _state.value.copy(
                        nickname = _state.value.editingNickname,
                        status = _state.value.editingStatus,
                        isEditing = false,
                        searchMode = _state.value.editingSearchMode,
                        intentMode = _state.value.editingIntentMode,
                        isLoading = false
                    )
                }.onFailure { throwable ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        errorMessage = throwable.message
                    )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = e.message
                )
            }
        }
    }
    
    fun toggleVisibility() {
        viewModelScope.launch {
            try {
                // The state changes only after the store accepts the change, so a failure leaves
                // the shown visibility as it was.
                val newVisibility = !_state.value.isVisible
                dataStore.updateVisibility(getApplication(), newVisibility).onSuccess {
                    _state.value = _state.value.copy(isVisible = newVisibility)
                }.onFailure { throwable ->
                    _state.value = _state.value.copy(errorMessage = throwable.message)
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(errorMessage = e.message)
            }
        }
    }
    
    /**
     * Changes only the local flag; this class sends it to no store.
     */
    fun toggleNotifications() {
        _state.value = _state.value.copy(
            notificationsEnabled = !_state.value.notificationsEnabled
        )
    }
    
    fun sendFreeGift(recipientUserId: String) {
        viewModelScope.launch {
            // Clear any earlier notice and error before sending, so a stale message cannot show
            // alongside the new result. The isLoading flag is reused as the busy indicator.
            _state.value = _state.value.copy(giftNotice = null, isLoading = true, errorMessage = null)
            // Sends the same gift name and arguments every time. If the failure has no message of
            // its own, a fixed fallback message is shown.
            dataStore.sendGift(recipientUserId, "Улыбка", 0).onSuccess {
                _state.value = _state.value.copy(
                    giftNotice = "Бесплатный подарок отправлен",
                    isLoading = false
                )
            }.onFailure { throwable ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = throwable.message ?: "Не удалось отправить подарок"
                )
            }
        }
    }

    /**
     * The UI calls this after showing an error, so the same error is not shown twice.
     */
    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    /**
     * Clears the notice set by sendFreeGift once it has been shown.
     */
    fun clearGiftNotice() {
        _state.value = _state.value.copy(giftNotice = null)
    }
}

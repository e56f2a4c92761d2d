/*
 * Bundles the fourteen values the gifts grid needs into an object usable as a lazy-grid content
 * lambda, since a Function1 taking LazyGridScope fits a LazyGridScope.() -> Unit parameter. Each
 * call forwards every captured value plus the given scope to buildGiftsGrid, so the same
 * MutableState objects are shared with the grid and its writes reach the creator.
 */
package com.melritix.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melritix.data.LocalDataStore
import com.melritix.domain.GiftItem

import kotlinx.coroutines.CoroutineScope

// Grid content of the gifts screen, forwarding the captured state to buildGiftsGrid.
internal class GiftsGridLambda(
    private val gifts: List<GiftItem>,
    private val onDismiss: () -> Unit,
    private val progressState: State<Float>,
    private val showCelebration: MutableState<Boolean>,
    private val recentGifts: List<GiftItem>,
    private val selectedGift: MutableState<GiftItem?>,
    private val isSending: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val dataStore: LocalDataStore,
    private val userId: String,
    private val enabled: Boolean,
    private val onSent: () -> Unit,
    private val quantity: MutableState<Int>,
) : Function1<LazyGridScope, Unit> {
    /**
     * This can run again whenever the grid rebuilds its content. Plain values such as enabled,
     * userId and the lists keep what they held at construction, so changing them needs a new
     * instance.
     */
    override fun invoke(gridScope: LazyGridScope) {
        return buildGiftsGrid(
            gifts = gifts,
            onDismiss = onDismiss,
            progressState = progressState,
            showCelebration = showCelebration,
            recentGifts = recentGifts,
            selectedGift = selectedGift,
            isSending = isSending,
            errorMessage = errorMessage,
            coroutineScope = coroutineScope,
            dataStore = dataStore,
            userId = userId,
            enabled = enabled,
            onSent = onSent,
            quantity = quantity,
            gridScope = gridScope
        )
    }
}

/*
 * Closes the drawer, clears the tokens held by ApiClient's token manager for this context, then
 * calls the data store's signOut.
 */
package com.melritix.ui

import android.content.Context
import androidx.compose.material3.DrawerState
import com.melritix.core.network.ApiClient
import com.melritix.data.LocalDataStore

internal suspend fun signOutAndClearTokens(
    drawerState: DrawerState,
    context: Context,
    dataStore: LocalDataStore,
) {
    drawerState.close()
    ApiClient.tokenManager(context).clearTokens()
    dataStore.signOut()
}

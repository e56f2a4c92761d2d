/*
 * Closes the drawer, then sends navigateMain the gifts route.
 */
package com.melritix.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import com.melritix.data.LocalDataStore

internal suspend fun navigateToGifts(
    drawerState: DrawerState,
    dataStore: LocalDataStore,
    navController: NavHostController,
) {
    // Navigation waits here until the drawer has finished closing.
    drawerState.close()
    navigateMain(dataStore, navController, Dest.Gifts.route)
}

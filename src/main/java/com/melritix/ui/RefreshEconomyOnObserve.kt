/*
 * Calls the data store's refreshEconomy and suspends until it returns.
 */
package com.melritix.ui

import com.melritix.data.LocalDataStore

internal suspend fun refreshEconomyOnObserve(dataStore: LocalDataStore) {
    dataStore.refreshEconomy()
}

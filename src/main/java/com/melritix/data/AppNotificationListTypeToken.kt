/*
 * Gives Gson the full List<AppNotification> type, which erasure would otherwise lose.
 */
package com.melritix.data

import com.google.gson.reflect.TypeToken

private class AppNotificationListTypeToken : TypeToken<List<AppNotification>>()

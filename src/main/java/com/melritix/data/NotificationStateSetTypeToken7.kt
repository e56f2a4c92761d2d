/*
 * Passes Gson the full Set<String> type, which erasure would lose, so string sets can be
 * deserialized.
 */
package com.melritix.data

import com.google.gson.reflect.TypeToken

private class NotificationStateSetTypeToken7 : TypeToken<Set<String>>()

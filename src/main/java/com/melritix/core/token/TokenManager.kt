/*
 * Stores both tokens as a pair in a private preferences file. AuthInterceptor reads the access
 * token for each request, saves the renewed pair after a refresh and clears them when renewal
 * fails.
 */
package com.melritix.core.token

import android.content.Context

/**
 * Keeps the access and refresh tokens in SharedPreferences, so a session survives restarts.
 */
class TokenManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * A missing or blank stored access token counts as signed out.
     */
    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrBlank()

    fun clearTokens() {
        // clear() wipes the whole file, both tokens at once; apply() writes to disk
        // asynchronously.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "auth_tokens"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}

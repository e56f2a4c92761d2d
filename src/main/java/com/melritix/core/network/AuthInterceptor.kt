package com.melritix.core.network

import com.google.gson.Gson
import com.melritix.core.token.TokenManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the stored access token as a bearer header. A 401 to a request that carried a token renews
 * the tokens once through auth/refresh and repeats the request; if renewal fails, the tokens are
 * cleared and onUnauthorized is called.
 */
class AuthInterceptor(
    private val tokenManager: TokenManager,
    private val onUnauthorized: (() -> Unit)?,
) : Interceptor {
    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenManager.getAccessToken() ?: return chain.proceed(chain.request())
        val response = chain.proceed(chain.request().withBearer(token))
        if (response.code != 401) return response

        // The call can't make another request while this response is open, so its body is kept
        // aside and the response closed.
        val refused = response.newBuilder().body(response.peekBody(Long.MAX_VALUE)).build()
        response.close()
        val renewed = renewAccessToken(chain, token)
        if (renewed == null) {
            tokenManager.clearTokens()
            onUnauthorized?.invoke()
            return refused
        }
        return chain.proceed(chain.request().withBearer(renewed))
    }

    /**
     * Concurrent 401s renew once: a caller that finds the token already replaced uses the new one.
     */
    @Synchronized
    private fun renewAccessToken(chain: Interceptor.Chain, failedToken: String): String? {
        tokenManager.getAccessToken()?.takeIf { it != failedToken }?.let { return it }
        val refreshToken = tokenManager.getRefreshToken() ?: return null
        val request = Request.Builder()
            .url(ApiClient.BASE_URL.toHttpUrl().resolve("auth/refresh")!!)
            .post(gson.toJson(RefreshRequest(refreshToken)).toRequestBody("application/json".toMediaType()))
            .build()
        val auth = runCatching {
            chain.proceed(request).use { response ->
                if (!response.isSuccessful) return@use null
                gson.fromJson(response.body?.string(), AuthResponse::class.java)
            }
        }.getOrNull() ?: return null
        tokenManager.saveTokens(auth.accessToken, auth.refreshToken)
        return auth.accessToken
    }

    private fun Request.withBearer(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}

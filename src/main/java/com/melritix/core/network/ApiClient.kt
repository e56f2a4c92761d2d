/*
 * Holds one Retrofit instance, which initialize builds over an OkHttp client that sends every
 * request through AuthInterceptor, with a 20 second connect timeout and 30 second read and write
 * timeouts. initialize must run before any API property is read. Each property has Retrofit create
 * its service interface again on every access. tokenManager(context) initializes on demand and
 * returns the shared TokenManager.
 */
package com.melritix.core.network

import android.content.Context
import com.google.gson.GsonBuilder
import com.melritix.core.token.TokenManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Контейнер Retrofit.
 *
 * Перед получением API вызовите [initialize].
 */
object ApiClient {
    /**
     * Retrofit requires the base URL to end with '/'. The system property melritix.baseUrl, when
     * set before ApiClient is first used, replaces the default (e.g. with the backend stand-in).
     */
    val BASE_URL: String = System.getProperty("melritix.baseUrl") ?:
        "https://backend.example/api/v1/"

    @Volatile private var retrofit: Retrofit? = null
    @Volatile private var tokenManager: TokenManager? = null

    fun initialize(context: Context, onUnauthorized: (() -> Unit)? = null) {
        // Once both fields are set, later calls change nothing, so an onUnauthorized callback
        // passed after the first setup is ignored.
        if (retrofit != null && tokenManager != null) return

        // Using the application context keeps TokenManager from holding the caller's context.
        val appContext = context.applicationContext
        val manager = TokenManager(appContext)

        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(manager, onUnauthorized))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val gson = GsonBuilder().create()

        tokenManager = manager
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    fun tokenManager(context: Context): TokenManager {
        // This call passes no onUnauthorized callback, so a client first built here gets none.
        initialize(context.applicationContext)
        return tokenManager ?: error("ApiClient was not initialized")
    }

    val authApi: AuthApi get() = service()

    val userApi: UserApi get() = service()

    val paymentsApi: PaymentsApi get() = service()

    val presenceApi: PresenceApi get() = service()

    val giftsApi: GiftsApi get() = service()

    val chatsApi: ChatsApi get() = service()

    val blocksApi: BlocksApi get() = service()

    /**
     * Throws IllegalStateException if initialize has not run yet.
     */
    private inline fun <reified T> service(): T {
        val client = retrofit ?: error("ApiClient.initialize(context) must be called first")
        return client.create(T::class.java)
    }
}

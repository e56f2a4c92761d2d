package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Sign-in calls; like the other APIs, each returns Response, so HTTP errors come back as values.
 */
interface AuthApi {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @POST("auth/forgot-password")
    suspend fun forgotPassword(@Body request: EmailAddressRequest): Response<MessageResponse>

    @POST("auth/request-email-verification")
    suspend fun requestEmailVerification(@Body request: EmailAddressRequest): Response<MessageResponse>
}

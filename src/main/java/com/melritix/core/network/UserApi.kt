/*
 * Retrofit endpoints for the current user's profile, guests, economy, avatar and support messages,
 * each a suspend call returning the raw Response so callers check the HTTP status themselves.
 */
package com.melritix.core.network

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface UserApi {
    @GET("me")
    suspend fun getMe(): Response<UserDto>

    @GET("users/{userId}")
    suspend fun getUser(@Path("userId") userId: String): Response<UserDto>

    @GET("me/guests")
    suspend fun guests(): Response<List<GuestDto>>

    @GET("me/economy")
    suspend fun getEconomy(): Response<EconomyDto>

    @PATCH("me")
    suspend fun updateMe(@Body request: UpdateMeRequest): Response<UserDto>

    /**
     * Multipart upload; the caller builds the file part, including its form field name and media
     * type.
     */
    @Multipart
    @POST("me/avatar")
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part,
    ): Response<UserDto>

    @POST("support")
    suspend fun sendSupportMessage(@Body request: SendMessageRequest): Response<MessageResponse>
}

/*
 * Retrofit endpoints for listing chats, reading a chat's messages and posting one; each suspends
 * and returns the raw Response, so non-2xx replies arrive as values rather than exceptions.
 */
package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ChatsApi {

    @GET("chats")
    suspend fun chats(): Response<List<ChatDto>>

    @GET("chats/{chatId}/messages")
    suspend fun messages(@Path("chatId") chatId: String): Response<List<MessageDto>>

    @POST("chats/{chatId}/messages")
    suspend fun sendMessage(
        @Path("chatId") chatId: String,
        @Body request: SendMessageRequest,
    ): Response<MessageDto>
}

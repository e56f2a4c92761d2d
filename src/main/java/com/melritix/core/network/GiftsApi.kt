/*
 * Declares the Retrofit gift endpoints as suspend calls returning Response, so non-2xx statuses
 * arrive as values, not exceptions.
 */
package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface GiftsApi {
    @POST("gifts/send")
    suspend fun sendGift(@Body request: SendGiftRequest): Response<SendGiftResponse>
    
    /**
     * Takes no paging parameters.
     */
    @GET("gifts/history")
    suspend fun history(): Response<List<GiftHistoryDto>>
}

package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Block and unblock answer no body that callers read, so they return Unit.
 */
interface BlocksApi {
    @GET("blocks")
    suspend fun blocks(): Response<BlocksResponse>

    @POST("blocks")
    suspend fun block(@Body request: BlockCreateRequest): Response<Unit>

    @DELETE("blocks/{userId}")
    suspend fun unblock(@Path("userId") userId: String): Response<Unit>
}

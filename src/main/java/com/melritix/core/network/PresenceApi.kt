/*
 * Retrofit presence endpoints for rotating and resolving codes, listing encounters and recording a
 * profile view; every method returns the raw Response for the caller to inspect.
 */
package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface PresenceApi {
    /**
     * Calling this with no argument sends a default-constructed RotatePresenceRequest as the body.
     */
    @POST("presence/rotate-code")
    suspend fun rotateCode(@Body request: RotatePresenceRequest = RotatePresenceRequest()): Response<RotatePresenceResponse>

    @POST("presence/resolve-code")
    suspend fun resolveCode(@Body request: ResolvePresenceRequest): Response<ResolvePresenceResponse>

    @GET("presence/encounters")
    suspend fun encounters(): Response<List<EncounterDto>>

    /**
     * Retrofit URL-encodes userId into the {userId} path segment.
     */
    @POST("presence/encounters/{userId}/profile-view")
    suspend fun markProfileView(@Path("userId") userId: String): Response<ProfileVisitResponse>
}

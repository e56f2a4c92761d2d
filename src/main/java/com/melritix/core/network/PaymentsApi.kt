/*
 * Retrofit interface for payment calls; each suspend method POSTs a JSON body and returns the raw
 * Response, so callers check the HTTP status themselves.
 */
package com.melritix.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PaymentsApi {
    @POST("payments/create")
    suspend fun createPayment(@Body request: CreatePaymentRequest): Response<CreatePaymentResponse>

    @POST("payments/test-credit")
    suspend fun testCredit(@Body request: TestCreditRequest): Response<TestCreditResponse>
}

/*
 * Body for creating a payment; the idempotency key is sent as idempotency_key.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class CreatePaymentRequest(
    val amount: Int,
    val provider: String,
    @SerializedName("idempotency_key") val idempotencyKey: String,
)

package com.melritix.core.network

import com.google.gson.annotations.SerializedName

/**
 * Tipos do crédito de teste.
 */

data class TestCreditRequest(
    val amount: Int,
    @SerializedName("idempotency_key")
    val idempotencyKey: String,
)

/*
 * Gson model of the reply to a test credit, including resulting balance.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class TestCreditResponse(
    @SerializedName("transaction_id")
    val transactionId: String,
    val balance: Int,
    val amount: Int,
    val mode: String,
)

/*
 * One balance operation with an integer amount; external_id and balance_after are nullable, and
 * created_at stays an unparsed string.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class EconomyOperationDto(
    val id: String,
    val type: String,
    val title: String,
    val amount: Int,
    val status: String,
    val source: String,
    @SerializedName("external_id") val externalId: String? = null,
    @SerializedName("balance_after") val balanceAfter: Int? = null,
    @SerializedName("created_at") val createdAt: String,
)

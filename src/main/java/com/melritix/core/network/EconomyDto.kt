/*
 * Balance in one currency, with its as_of time string and operations.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class EconomyDto(
    val currency: String,
    val balance: Int,
    @SerializedName("as_of") val asOf: String,
    val operations: List<EconomyOperationDto>,
)

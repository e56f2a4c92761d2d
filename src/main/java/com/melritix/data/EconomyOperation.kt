/*
 * Immutable record of one amount change; no field has a default, and balanceAfter may be null.
 */
package com.melritix.data

import java.util.Date

data class EconomyOperation(
    val id: String,
    val type: String,
    val title: String,
    val amount: Int,
    val balanceAfter: Int?,
    val createdAt: Date,
)

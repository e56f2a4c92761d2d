/*
 * Value record for a gift, compared field by field; iconUrl may be null.
 */
package com.melritix.data

data class GiftItem(
    val id: String,
    val name: String,
    val type: String,
    val price: Int,
    val iconUrl: String?
)

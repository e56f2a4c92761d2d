/*
 * Describes one gift by title, Lottie asset, price and category; by default a gift is paid and
 * ATTENTION.
 */
package com.melritix.domain

data class GiftItem(
    val title: String,
    val priceShy: Int,
    val lottieAsset: String,
    val isPaid: Boolean = true,
    val category: GiftCategory = GiftCategory.ATTENTION
) {
    // Same value as priceShy
    val priceRub: Int get() = priceShy
}

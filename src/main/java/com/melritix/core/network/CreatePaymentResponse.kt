/*
 * Reply to a payment creation in which every field is nullable, so any key the server omits reads
 * as null.
 */
package com.melritix.core.network

import com.google.gson.annotations.SerializedName

data class CreatePaymentResponse(
    @SerializedName("confirmation_url") val confirmationUrl: String?  = null,
    @SerializedName("payment_url")      val paymentUrl: String?       = null,
    val status: String?                                               = null,
    @SerializedName("payment_id") val paymentId: String?              = null,
    val balance: Int?                                                 = null,
) {
    /**
     * Prefers confirmation_url and falls back to payment_url, giving null when neither is present.
     */
    val checkoutUrl get() = confirmationUrl ?: paymentUrl
}

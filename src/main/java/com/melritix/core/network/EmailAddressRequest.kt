/*
 * Body of the forgot-password and request-email-verification calls, carrying only email.
 */
package com.melritix.core.network

data class EmailAddressRequest(
    val email: String,
)

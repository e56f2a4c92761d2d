/*
 * Reply body of those two auth calls: one message string.
 */
package com.melritix.core.network

data class MessageResponse(
    val message: String,
)

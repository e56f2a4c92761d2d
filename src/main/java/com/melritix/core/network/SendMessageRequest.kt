/*
 * Request body holding only the text of a message.
 */
package com.melritix.core.network

data class SendMessageRequest(
    val text: String,
)

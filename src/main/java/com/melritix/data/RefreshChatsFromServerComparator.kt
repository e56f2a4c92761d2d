/*
 * Orders chat messages oldest first by createdAt in milliseconds, and equal times compare as
 * equal.
 */
package com.melritix.data

private object RefreshChatsFromServerComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.createdAt.time, b.createdAt.time)
}

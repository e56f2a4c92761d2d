/*
 * Orders meetings newest first: a lastSeenAt of 500 ms precedes one of 300 ms.
 */
package com.melritix.data

private object ReplaceNearbyUsersComparator : Comparator<Meeting> {
    override fun compare(a: Meeting, b: Meeting): Int = compareValues(b.lastSeenAt.time, a.lastSeenAt.time)
}

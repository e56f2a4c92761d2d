/*
 * Orders guest visits newest first by visitedAt, because b is compared against a.
 */
package com.melritix.data

private object RefreshGuestsFromServerComparator : Comparator<GuestVisit> {
    override fun compare(a: GuestVisit, b: GuestVisit): Int = compareValues(b.visitedAt.time, a.visitedAt.time)
}

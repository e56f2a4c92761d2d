/*
 * Three outcomes of a PIN check, with counts for Wrong and Locked.
 */
package com.melritix.core.privacy

sealed interface PinCheckResult {
    data object Success : PinCheckResult
    data class Wrong(val attemptsRemaining: Int) : PinCheckResult
    data class Locked(val secondsRemaining: Int) : PinCheckResult
}

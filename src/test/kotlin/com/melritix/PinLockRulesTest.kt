package com.melritix

import androidx.test.core.app.ApplicationProvider
import com.melritix.core.privacy.PinCheckResult
import com.melritix.core.privacy.PinLockManager
import com.melritix.core.privacy.isValidPin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PinLockManager: five tries, then a lock that lengthens with each block in a row. */
@RunWith(RobolectricTestRunner::class)
class PinLockRulesTest {
    private val pins = PinLockManager(ApplicationProvider.getApplicationContext())

    private fun missFiveTimes(userId: String): List<PinCheckResult> = List(5) { pins.verify(userId, "9999") }

    @Test
    fun wrongPinsCountDownToATimedLockThatGrowsUntilTheRightPin() {
        pins.setPin("u1", "0123")
        assertEquals(
            listOf(PinCheckResult.Wrong(4), PinCheckResult.Wrong(3), PinCheckResult.Wrong(2), PinCheckResult.Wrong(1), PinCheckResult.Locked(30)),
            missFiveTimes("u1"),
        )
        // While locked even the right PIN is refused, with the seconds left.
        val locked = pins.verify("u1", "0123")
        assertTrue(locked is PinCheckResult.Locked && locked.secondsRemaining in 1..30)

        // Setting the PIN again lifts the lock, but the next block in a row lasts longer.
        pins.setPin("u1", "0123")
        assertEquals(PinCheckResult.Locked(60), missFiveTimes("u1").last())

        // The right PIN resets the blocks.
        pins.setPin("u1", "0123")
        assertEquals(PinCheckResult.Success, pins.verify("u1", "0123"))
        assertEquals(PinCheckResult.Locked(30), missFiveTimes("u1").last())
    }

    @Test
    fun aPinHasFourToSixDigitsAndBindsOnlyItsUser() {
        assertTrue(isValidPin("0000") && isValidPin("123456"))
        assertFalse(isValidPin("123") || isValidPin("1234567") || isValidPin("12a4"))
        assertThrows(IllegalArgumentException::class.java) { pins.setPin("u2", "12") }
        assertFalse(pins.isEnabledFor("u2"))

        pins.setPin("u2", "4321")
        assertTrue(pins.isEnabledFor("u2"))
        assertFalse(pins.isEnabledFor("other") || pins.isEnabledFor(null))
        assertEquals(PinCheckResult.Success, pins.verify("other", "0000"))
        assertEquals(PinCheckResult.Wrong(4), pins.verify("u2", "0000"))
        pins.clearPin("other")
        assertTrue(pins.isEnabledFor("u2"))
        pins.clearPin("u2")
        assertFalse(pins.isEnabledFor("u2"))
    }
}

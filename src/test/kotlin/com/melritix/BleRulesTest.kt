/*
 * Plain JUnit tests of ShyBleProtocol's presence-code format and of decoding manufacturer data
 * back into a code.
 */
package com.melritix

import com.melritix.ble.ShyBleProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ShyBleProtocol: only short temporary SG codes go on air and are taken from it. */
class BleRulesTest {
    @Test
    fun aCodeIsSgAndFourToTwentyTwoCapitalsDigitsUnderscoresOrHyphens() {
        // SG plus four characters is the shortest valid code and SG plus 22 the longest. SGABC
        // (three characters) and SG plus 23 fail, as do lowercase letters, another prefix and a
        // space.
        assertTrue(ShyBleProtocol.isValidPresenceCode("SGA1_-"))
        assertTrue(ShyBleProtocol.isValidPresenceCode("SG" + "Z".repeat(22)))
        assertFalse(ShyBleProtocol.isValidPresenceCode("SGABC"))
        assertFalse(ShyBleProtocol.isValidPresenceCode("SG" + "Z".repeat(23)))
        assertFalse(ShyBleProtocol.isValidPresenceCode("SGabcd"))
        assertFalse(ShyBleProtocol.isValidPresenceCode("XGABCD"))
        assertFalse(ShyBleProtocol.isValidPresenceCode("SGAB CD"))
        // Encoding an invalid code throws instead of producing bytes.
        assertThrows(IllegalArgumentException::class.java) { ShyBleProtocol.encodePresenceCode("user-42") }
    }

    @Test
    fun aPayloadIsDecodedOnlyFromTheAppsManufacturerIdAndOnlyWhenValid() {
        val id = ShyBleProtocol.MANUFACTURER_ID
        // The code survives a round trip through encode, and raw bytes with surrounding whitespace
        // are trimmed before the check.
        assertEquals("SGAB12", ShyBleProtocol.decodePresenceCode(id, ShyBleProtocol.encodePresenceCode("SGAB12")))
        assertEquals("SGAB12", ShyBleProtocol.decodePresenceCode(id, " SGAB12\n".toByteArray()))
        // A different manufacturer id, missing data or a lowercase code decode to null.
        assertNull(ShyBleProtocol.decodePresenceCode(id + 1, "SGAB12".toByteArray()))
        assertNull(ShyBleProtocol.decodePresenceCode(id, null))
        assertNull(ShyBleProtocol.decodePresenceCode(id, "SGab12".toByteArray()))
    }
}

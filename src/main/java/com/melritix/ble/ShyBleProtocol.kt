/*
 * Converts presence codes to US-ASCII bytes for BLE manufacturer data and back. Encoding and
 * decoding both accept only codes that match one pattern, and decoding also requires the expected
 * manufacturer ID, returning null otherwise.
 */
package com.melritix.ble

import java.nio.charset.Charset

object ShyBleProtocol {
    const val MANUFACTURER_ID = 1369
    const val PRESENCE_PREFIX = "SG"

    private val ascii = Charset.forName("US-ASCII")
    /**
     * Accepts SG followed by 4 to 22 uppercase letters, digits, underscores or hyphens, so a valid
     * code is 6 to 24 characters long.
     */
    private val presencePattern = Regex("^SG[A-Z0-9_-]{4,22}$")

    fun encodePresenceCode(code: String): ByteArray {
        require(isValidPresenceCode(code)) { "BLE presence code must be a short temporary SG code" }
        return code.toByteArray(ascii)
    }

    fun decodePresenceCode(manufacturerId: Int, payload: ByteArray?): String? {
        if (manufacturerId != MANUFACTURER_ID || payload == null) return null
        // Trimming drops surrounding whitespace before validation, so "SGAB12 " decodes as
        // "SGAB12".
        val code = payload.toString(ascii).trim()
        return code.takeIf(::isValidPresenceCode)
    }

    fun isValidPresenceCode(code: String): Boolean = code.matches(presencePattern)
}

/*
 * Keeps one salted PBKDF2 hash of a numeric PIN for a single user in private SharedPreferences and
 * checks entered PINs against it. verify returns Success until setPin has stored a PIN for that
 * user. Each failed check raises a shared failure counter, which leads to timed lockouts that grow
 * longer. clearPin wipes every key for the owning user.
 */
package com.melritix.core.privacy

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PinLockManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabledFor(userId: String?): Boolean {
        if (userId.isNullOrBlank()) return false
        // Only one user owns the PIN at a time, so a PIN set for another id leaves this false.
        return prefs.getBoolean(KEY_ENABLED, false) && prefs.getString(KEY_USER_ID, null) == userId
    }

    fun setPin(userId: String, pin: String) {
        require(isValidPin(pin)) { "PIN must contain 4 to 6 digits" }
        // A fresh 16-byte random salt per call means the same PIN yields a different stored hash
        // each time.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = derive(pin, salt)
        // Replaces any earlier owner's PIN and zeroes the failure count and lock deadline.
        prefs.edit()
            .putBoolean(KEY_ENABLED, true)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_SALT, salt.encode())
            .putString(KEY_HASH, hash.encode())
            .putInt(KEY_FAILURES, 0)
            .putLong(KEY_LOCKED_UNTIL, 0L)
            .apply()
    }

    fun verify(userId: String, pin: String): PinCheckResult {
        if (!isEnabledFor(userId)) return PinCheckResult.Success
        val now = System.currentTimeMillis()
        val lockedUntil = prefs.getLong(KEY_LOCKED_UNTIL, 0L)
        if (lockedUntil > now) {
            // Rounds up to whole seconds, so 1,001 ms left reports 2 seconds.
            return PinCheckResult.Locked(((lockedUntil - now + 999L) / 1000L).toInt())
        }
        val salt = prefs.getString(KEY_SALT, null)?.decode()
        val hash = prefs.getString(KEY_HASH, null)?.decode()
        // Stored PIN data is incomplete: drop the lock instead of locking the user out.
        if (salt == null || hash == null) {
            clearPin(userId)
            return PinCheckResult.Success
        }
        val candidate = derive(pin, salt)
        // Compares the derived key with the stored hash in constant time.
        if (MessageDigest.isEqual(hash, candidate)) {
            prefs.edit()
                .putInt(KEY_FAILURES, 0)
                .putInt(KEY_BLOCKS, 0)
                .putLong(KEY_LOCKED_UNTIL, 0L)
                .apply()
            return PinCheckResult.Success
        }

        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        if (failures >= MAX_FAILURES) {
            // Each consecutive block lasts longer, up to MAX_BLOCK_MILLIS.
            val blocks = prefs.getInt(KEY_BLOCKS, 0) + 1
            // Block 1 locks for 30 s and block 3 for 90 s; from block 10 on, the lock stays at 300
            // s.
            val lockMillis = (BASE_BLOCK_MILLIS * blocks).coerceAtMost(MAX_BLOCK_MILLIS)
            prefs.edit()
                .putInt(KEY_FAILURES, 0)
                .putInt(KEY_BLOCKS, blocks)
                .putLong(KEY_LOCKED_UNTIL, now + lockMillis)
                .apply()
            return PinCheckResult.Locked((lockMillis / 1000L).toInt())
        }

        prefs.edit().putInt(KEY_FAILURES, failures).apply()
        // The first failure returns Wrong(4), the fourth returns Wrong(1), and the fifth locks
        // instead.
        return PinCheckResult.Wrong(MAX_FAILURES - failures)
    }

    fun clearPin(userId: String) {
        // Ignores any id but the stored owner, then removes all keys, including the block count.
        if (prefs.getString(KEY_USER_ID, null) != userId) return
        prefs.edit().clear().apply()
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        // Derives a 256-bit key over 210,000 iterations; the finally block clears the spec's
        // password copy even if derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, and decode uses the same flag.
     */
    private fun ByteArray.encode(): String = Base64.encodeToString(this, Base64.NO_WRAP)
    private fun String.decode(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

    private companion object {
        const val PREFS_NAME = "shysignal_pin_lock"
        const val KEY_ENABLED = "enabled"
        const val KEY_USER_ID = "user_id"
        const val KEY_SALT = "pin_salt"
        const val KEY_HASH = "pin_hash"
        const val KEY_FAILURES = "failed_attempts"
        const val KEY_BLOCKS = "temporary_blocks"
        const val KEY_LOCKED_UNTIL = "locked_until"
        const val PBKDF2_ITERATIONS = 210_000
        const val MAX_FAILURES = 5
        const val BASE_BLOCK_MILLIS = 30_000L
        const val MAX_BLOCK_MILLIS = 300_000L
    }
}

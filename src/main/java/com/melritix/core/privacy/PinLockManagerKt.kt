/*
 * Accepts a PIN only if it has four to six characters, all digits.
 */
@file:JvmName("PinLockManagerKt")

package com.melritix.core.privacy

fun isValidPin(pin: String): Boolean = pin.length in 4..6 && pin.all(Char::isDigit)

/*
 * Defines the four-digit PIN format that isValid checks, and a default PIN made of LENGTH
 * identical digits.
 */
package com.ixtavan.hub.tv.data.security

internal object ParentalPinRules {
    const val LENGTH = 4

    private const val INITIAL_DIGIT_OFFSET = 1

    fun isValid(pin: CharArray): Boolean =
        pin.size == LENGTH && pin.all { digit -> digit in '0'..'9' }

    internal fun initialPin(): CharArray = CharArray(LENGTH) { '0' + INITIAL_DIGIT_OFFSET }
}

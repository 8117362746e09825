/*
 * Algorithm name, iteration count, salt and hash needed to check a PIN again later.
 */
package com.ixtavan.hub.tv.data.security

internal data class ParentalPinDigest(
    val algorithm: String,
    val iterations: Int,
    val salt: ByteArray,
    val hash: ByteArray,
)

/*
 * Derives and checks salted PBKDF2 digests of four-digit PINs. create checks the PIN, draws a
 * fresh random salt and picks the first supported algorithm the runtime offers. It stores the
 * algorithm, iteration count, salt and hash together, so verify can derive again with the same
 * parameters. verify turns away malformed PINs or digests before deriving and compares hashes in
 * constant time.
 */
package com.ixtavan.hub.tv.data.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal class ParentalPinHasher(
    private val secureRandom: SecureRandom = SecureRandom(),
    private val iterations: Int = DEFAULT_ITERATIONS,
) {
    init {
        // Rejects an iteration count below the floor that isDigestValid also demands of stored
        // digests, so every digest this class creates passes accepts.
        require(iterations >= MINIMUM_ITERATIONS) {
            "O custo do hash parental e insuficiente."
        }
    }

    fun create(pin: CharArray): ParentalPinDigest {
        require(ParentalPinRules.isValid(pin)) { "O PIN deve ter quatro digitos." }

        val salt = ByteArray(SALT_BYTES)
        secureRandom.nextBytes(salt)
        val algorithm = availableAlgorithm()
        return ParentalPinDigest(
            algorithm = algorithm,
            iterations = iterations,
            salt = salt,
            hash = derive(pin, salt, iterations, algorithm),
        )
    }

    fun verify(pin: CharArray, digest: ParentalPinDigest): Boolean {
        if (!ParentalPinRules.isValid(pin) || !isDigestValid(digest)) {
            return false
        }

        // A failed derivation, such as an algorithm missing on this runtime, counts as a mismatch
        // instead of throwing.
        val candidate = runCatching {
            derive(pin, digest.salt, digest.iterations, digest.algorithm)
        }.getOrNull() ?: return false
        return MessageDigest.isEqual(candidate, digest.hash)
    }

    private fun derive(
        pin: CharArray,
        salt: ByteArray,
        iterations: Int,
        algorithm: String,
    ): ByteArray {
        val specification = PBEKeySpec(pin, salt, iterations, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance(algorithm).generateSecret(specification).encoded
        } finally {
            // Clears the PIN copy held by the key spec even when derivation throws; the caller's
            // array is not touched.
            specification.clearPassword()
        }
    }

    private fun availableAlgorithm(): String =
        SUPPORTED_ALGORITHMS.firstOrNull { algorithm ->
            runCatching { SecretKeyFactory.getInstance(algorithm) }.isSuccess
        } ?: error("Nenhum algoritmo PBKDF2 compativel esta disponivel.")

    private fun isDigestValid(digest: ParentalPinDigest): Boolean =
        digest.algorithm in SUPPORTED_ALGORITHMS &&
            digest.iterations >= MINIMUM_ITERATIONS &&
            digest.salt.size >= SALT_BYTES &&
            digest.hash.size >= KEY_BITS / Byte.SIZE_BITS

    internal fun accepts(digest: ParentalPinDigest): Boolean = isDigestValid(digest)

    private companion object {
        const val DEFAULT_ITERATIONS = 120_000

        const val MINIMUM_ITERATIONS = 100_000
        const val KEY_BITS = 256
        const val SALT_BYTES = 16
        val SUPPORTED_ALGORITHMS = listOf(
            "PBKDF2WithHmacSHA256",
            "PBKDF2WithHmacSHA1",
        )
    }
}

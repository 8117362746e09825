/*
 * Stored parental lock record: on/off switch, PIN digest, failed attempts and lockout end time.
 */
package com.ixtavan.hub.tv.data.security

internal data class ParentalControlState(
    val enabled: Boolean,
    val digest: ParentalPinDigest,
    val failedAttempts: Int,
    val blockedUntilEpochMs: Long,
)

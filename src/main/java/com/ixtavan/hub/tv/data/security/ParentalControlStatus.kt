/*
 * Public view of parental lock state that leaves out the PIN digest and adds whether this session
 * is unlocked.
 */
package com.ixtavan.hub.tv.data.security

data class ParentalControlStatus(
    val enabled: Boolean,
    val failedAttempts: Int,
    val blockedUntilEpochMs: Long,
    val sessionUnlocked: Boolean,
)

/*
 * Per-channel health state; consecutiveFailureCount counts matching repeats of pendingFailure, and
 * is zero once a frame arrives.
 */
package com.ixtavan.hub.tv.data

data class LiveChannelHealthRecord(
    val catalogItemId: String,
    val status: LiveChannelHealthStatus,
    val pendingFailure: LiveChannelHealthObservation?,
    val consecutiveFailureCount: Int,
    val lastCheckedAt: Long
)

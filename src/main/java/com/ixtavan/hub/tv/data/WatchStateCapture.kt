/*
 * Holds one watch-progress snapshot for an item; the action defaults to progress, and the owner,
 * device and source fields default to null.
 */
package com.ixtavan.hub.tv.data

internal data class WatchStateCapture(
    val itemId: String,
    val positionSeconds: Int,
    val durationSeconds: Int,
    val completedThresholdPercent: Int,
    val action: WatchStateAction = WatchStateAction.PROGRESS,
    val watchOwnerId: String? = null,
    val originDeviceId: String? = null,
    val sourceFingerprint: String? = null,
    val sourceIdentityFingerprint: String? = null,
    val sourceType: String? = null,
)

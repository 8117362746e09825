/*
 * Lists the outcomes a repair can end with, covering success, failure, partial recovery and
 * cancellation.
 */
package com.ixtavan.hub.tv.player

enum class RepairResult {
    SUCCESS,
    INTERNET_UNAVAILABLE,
    ECOPLAYER_UNAVAILABLE,
    DEVICE_AUTH_ERROR,
    DEVICE_REAUTH_REQUIRED,
    SOURCE_UNAVAILABLE,
    REBUILD_FAILED,
    PLAYBACK_ENGINE_FAILED,
    PARTIAL_RECOVERY,
    SOURCE_CHANGED_RECONCILIATION_PENDING,
    DEEP_REPAIR_REQUIRED,
    CANCELLED,
    UNEXPECTED_ERROR
}

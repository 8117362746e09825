/*
 * Holds one immutable watch record: content identity, playback position and duration, the action
 * taken, a revision number, source fingerprints, reconciliation status and timestamps.
 */
package com.ixtavan.hub.tv.data

/**
 * Equality and copy() cover every property; only the last two source fields default to null, so
 * callers must supply all others.
 */
internal data class WatchState(
    val id: String,
    val watchOwnerId: String?,
    val originDeviceId: String?,
    val contentType: String,
    val currentCatalogItemId: String?,
    val currentStreamKey: String?,
    val canonicalTitle: String,
    val normalizedTitle: String,
    val releaseYear: Int?,
    val seriesTitle: String?,
    val normalizedSeriesTitle: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val episodeTitle: String?,
    val durationSeconds: Int,
    val positionSeconds: Int,
    val completed: Boolean,
    val action: WatchStateAction,
    val revision: Long,
    val sourceFingerprint: String?,
    val sourceIdentityFingerprint: String? = null,
    val sourceExternalItemId: String? = null,
    val reconciliationStatus: WatchStateReconciliationStatus,
    val lastPlayedAt: Long,
    val updatedAt: Long,
)

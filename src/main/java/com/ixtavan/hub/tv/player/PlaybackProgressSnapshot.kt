/*
 * Immutable reading of one item's position, its duration and whether it is live.
 */
package com.ixtavan.hub.tv.player

data class PlaybackProgressSnapshot(
    val itemId: String,
    val positionMs: Long,
    val durationMs: Long,
    val isLive: Boolean,
)

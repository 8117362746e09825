/*
 * Plain value holding an item's stopped position, duration and source version.
 */
package com.ixtavan.hub.tv.data

data class InterruptedPlaybackSession(
    val itemId: String,
    val itemType: String,
    val positionMs: Long,
    val durationMs: Long,
    val sourceVersion: Int
)

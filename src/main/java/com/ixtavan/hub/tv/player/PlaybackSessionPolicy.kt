/*
 * Decides whether an interrupted playback session may be resumed, and from which position.
 */
package com.ixtavan.hub.tv.player

import com.ixtavan.hub.tv.data.InterruptedPlaybackSession

internal object PlaybackSessionPolicy {
    /** Seuls les films et les épisodes écrivent une position historique. */
    fun persistsHistoricalPosition(itemType: String): Boolean =
        itemType == "MOVIE" || itemType == "EPISODE"

    /**
     * Other item types restart at 0. Negative stored positions are clamped, so -300 becomes 0.
     */
    fun restorePositionMs(session: InterruptedPlaybackSession): Long =
        if (persistsHistoricalPosition(session.itemType)) session.positionMs.coerceAtLeast(0) else 0L

    /**
     * Both the source version and the item type must match, otherwise the saved session is
     * discarded.
     */
    fun isValid(
        session: InterruptedPlaybackSession,
        currentSourceVersion: Int,
        currentItemType: String,
    ): Boolean = session.sourceVersion == currentSourceVersion && session.itemType == currentItemType
}

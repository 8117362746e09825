package com.ixtavan.hub.tv.player

/**
 * Sums the time an item spends playing. finish() returns the playing milliseconds since the last
 * finish and starts a new sum; a run still playing goes on counting from that moment.
 */
internal class EpisodeConsumptionTracker(private val clock: () -> Long) {
    private var playingSinceMs: Long? = null
    private var playedMs = 0L

    fun onPlayingChanged(playing: Boolean) {
        val now = clock()
        if (playing) {
            if (playingSinceMs == null) playingSinceMs = now
        } else {
            playingSinceMs?.let { playedMs += (now - it).coerceAtLeast(0L) }
            playingSinceMs = null
        }
    }

    fun finish(): Long {
        val now = clock()
        playingSinceMs?.let {
            playedMs += (now - it).coerceAtLeast(0L)
            playingSinceMs = now
        }
        return playedMs.also { playedMs = 0L }
    }
}

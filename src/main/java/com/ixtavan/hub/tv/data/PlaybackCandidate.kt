package com.ixtavan.hub.tv.data

/**
 * The playback URL is excluded from toString.
 */
data class PlaybackCandidate(
    val format: String,
    val playbackUrl: String,
) {
    /**
     * Overriding replaces the data class default, which would print playbackUrl.
     */
    override fun toString(): String = "PlaybackCandidate(format=$format, playbackUrl=<redacted>)"
}

package com.ixtavan.hub.tv.data

/**
 * playbackProfile defaults from isLive (LIVE when true, else VOD); passing it explicitly overrides
 * that.
 */
data class PlaybackResolution(
    val playbackUrl: String,
    val title: String,
    val isLive: Boolean,
    val candidates: List<PlaybackCandidate>,
    val playbackProfile: CatalogPlaybackProfile =
        if (isLive) CatalogPlaybackProfile.LIVE else CatalogPlaybackProfile.VOD,
) {
    /**
     * Keeps the playback URL out of the output and reports only the number of candidates.
     */
    override fun toString(): String =
        "PlaybackResolution(" +
            "title=$title, " +
            "isLive=$isLive, " +
            "playbackProfile=$playbackProfile, " +
            "playbackUrl=<redacted>, " +
            "candidates=${candidates.size}" +
            ")"
}

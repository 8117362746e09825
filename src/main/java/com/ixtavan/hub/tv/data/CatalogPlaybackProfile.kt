/*
 * Assigns a catalog item one of three playback profiles, based on its item type plus an optional
 * explicit value.
 */
package com.ixtavan.hub.tv.data

enum class CatalogPlaybackProfile {
    LIVE,
    LINEAR_24H,
    VOD;

    companion object {
        /**
         * Ignores case and surrounding whitespace, so " vod " gives VOD; null or unknown text
         * gives null.
         */
        fun explicit(value: String?): CatalogPlaybackProfile? = when (value?.trim()?.uppercase()) {
            "LIVE" -> LIVE
            "LINEAR_24H" -> LINEAR_24H
            "VOD" -> VOD
            else -> null
        }

        /**
         * The explicit value only counts for live channels, where it can select LINEAR_24H; an
         * explicit VOD on a live channel still gives LIVE.
         */
        fun resolve(itemType: String, explicit: String?): CatalogPlaybackProfile = when (normalizedCatalogItemType(itemType)) {
            "LIVE_CHANNEL" -> if (this.explicit(explicit) == LINEAR_24H) LINEAR_24H else LIVE
            "MOVIE", "SERIES", "EPISODE" -> VOD
            else -> LIVE
        }
    }
}

/*
 * fromCatalog maps by constant name, so valueOf throws IllegalArgumentException for any catalog
 * profile name absent here.
 */
package com.ixtavan.hub.tv.player

import com.ixtavan.hub.tv.data.CatalogPlaybackProfile

enum class PlaybackProfile {
    LIVE,
    LINEAR_24H,
    VOD;

    companion object {
        fun fromCatalog(profile: CatalogPlaybackProfile): PlaybackProfile = valueOf(profile.name)
    }
}

/*
 * Immutable record of one catalog entry: display metadata, optional watch progress, favorite and
 * adult flags, and the season and episode to continue from.
 */
package com.ixtavan.hub.tv.data

/**
 * Unless it is passed in, playbackProfile comes from type alone: a type that normalizes to MOVIE,
 * SERIES or EPISODE gets VOD, and any other type gets LIVE.
 */
data class CatalogItem(
    val id: String,
    val type: String,
    val name: String,
    val description: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val logoUrl: String?,
    val releaseYear: Int?,
    val rating: String?,
    val durationSeconds: Int?,
    val progressPositionSeconds: Int? = null,
    val progressDurationSeconds: Int? = null,
    val progressPercent: Int? = null,
    val isFavorite: Boolean = false,
    val isAdult: Boolean = false,
    val playbackProfile: CatalogPlaybackProfile = CatalogPlaybackProfile.resolve(type, null),
    val continueSeasonNumber: Int? = null,
    val continueEpisodeNumber: Int? = null,
)

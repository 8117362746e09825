/*
 * Holds in one immutable value what a catalog screen shows: sync status, the chosen section, paged
 * item and category lists with next-page flags, filters, series details, playback and guide data,
 * and messages. As a data class it gets equality and copy(), so a new state can be made by
 * changing only some fields.
 */
package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.CatalogCategory
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.CatalogSynchronizationState
import com.ixtavan.hub.tv.data.EpgSchedule
import com.ixtavan.hub.tv.data.PlaybackResolution
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.SeriesDetails
import com.ixtavan.hub.tv.data.SeriesPlaybackTarget

/**
 * Every property has a default, so CatalogUiState() starts with no catalog, no section, nothing
 * loading, empty lists, both page counters at 1, and no playback, message or error.
 */
data class CatalogUiState(
    val synchronization: CatalogSynchronizationState = CatalogSynchronizationState.NO_CATALOG,
    val section: PlayerSection? = null,
    val requestId: Long = 0,
    val loading: Boolean = false,
    val items: List<CatalogItem> = emptyList(),
    val favoriteGroups: List<FavoriteGroup> = emptyList(),
    val favoriteIds: Set<String> = emptySet(),
    val categories: List<CatalogCategory> = emptyList(),
    val categoryPage: Int = 1,
    val hasNextCategoryPage: Boolean = false,
    val page: Int = 1,
    val hasNextPage: Boolean = false,
    val selectedCategoryId: String? = null,
    val search: String = "",
    val series: SeriesDetails? = null,
    val detailsItem: CatalogItem? = null,
    val seriesPlaybackTarget: SeriesPlaybackTarget? = null,
    val playback: Pair<CatalogItem, PlaybackResolution>? = null,
    val playbackLoading: Boolean = false,
    val playbackRestorePositionMs: Long? = null,
    val playbackRecoveryVersion: Long = 0,
    val epg: EpgSchedule? = null,
    val message: String? = null,
    val error: String? = null
)

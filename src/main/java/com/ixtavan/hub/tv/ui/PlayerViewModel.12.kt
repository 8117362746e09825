package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.EpisodeNeighbors
import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import com.ixtavan.hub.tv.data.PlaybackResolution
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.SeriesPlaybackTarget
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: StandalonePlayerRepository
    private val _catalog: MutableStateFlow<CatalogUiState>

    private suspend fun recordLiveHealthAndRefresh(
        itemId: String,
        observation: LiveChannelHealthObservation,
    ) {
        // A null result means nothing should change on screen, so the catalog is left untouched.
        val visible = withContext(Dispatchers.IO) {
            repository.recordLiveChannelHealth(itemId, observation)
        } ?: return

        // Catalog state changes and page reloads run on the main thread, without a re-dispatch if
        // already there.
        withContext(Dispatchers.Main.immediate) {
            refreshOperationalLiveProjection(itemId, visible)
        }
    }

    // A channel that is still visible reloads the first page; otherwise it is dropped
    // from the list and from the favourite groups, and groups left empty are removed.
    private fun refreshOperationalLiveProjection(
        itemId: String,
        visible: Boolean,
    ) {
        val current = _catalog.value
        val section = current.section ?: return
        // Only these sections list live channels, so other sections ignore health changes.
        if (section != PlayerSection.LIVE && section != PlayerSection.FAVORITES) return

        if (visible) {
            loadPage(
                section = section,
                page = 1,
                append = false,
                categoryId = current.selectedCategoryId,
                search = current.search,
            )
            return
        }

        // Only live-channel entries are dropped, so an item of another type with the same id
        // stays.
        val refreshedCatalog = current.copy(
            items = current.items.filterNot { it.type == "LIVE_CHANNEL" && it.id == itemId },
            favoriteGroups = current.favoriteGroups.map { group ->
                val filteredItems = group.items.filterNot { it.type == "LIVE_CHANNEL" && it.id == itemId }
                group.copy(
                    items = filteredItems,
                )
            }.filter { it.items.isNotEmpty() },
        )

        _catalog.value = refreshedCatalog
    }

    suspend fun resolvePlayback(itemId: String): PlaybackResolution = withContext(Dispatchers.IO) {
        repository.playback(itemId)
    }

    fun episodeNeighbors(itemId: String): EpisodeNeighbors =
        repository.episodeNeighbors(itemId)

    fun playSeriesPrimary(seriesId: String, target: SeriesPlaybackTarget?) {
        if (target != null) {
            // Resume seconds become milliseconds, e.g. 90 becomes 90_000; null starts without a
            // resume position.
            play(target.item, target.resumePositionSeconds?.times(1_000L))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The cursor is set up with a new revision before the target is read, so the target
            // comes from that cursor.
            repository.initializeSeriesCursor(seriesId, repository.nextSeriesCursorRevision())
            repository.seriesPlaybackTarget(seriesId)?.item?.let { play(it) }
        }
    }

    fun recordEpisodeConsumption(
        itemId: String,
        realPlayingMs: Long,
        durationSeconds: Int,
        completed: Boolean,
    ) {
        // A zero or negative duration records nothing.
        if (durationSeconds <= 0) return
        // Consumption is captured on the calling thread before the coroutine starts; only
        // persisting runs in the background.
        val pending = repository.captureSeriesEpisodeConsumption(
            itemId,
            realPlayingMs,
            durationSeconds,
            completed,
        )
        viewModelScope.launch(Dispatchers.IO) {
            repository.persistSeriesEpisodeConsumption(pending)
            refreshOpenSeriesDetailsAfterEpisodeConsumption(itemId)
            refreshPlaybackDerivedUiState(itemId)
        }
    }

    private fun refreshPlaybackDerivedUiState(itemId: String) {
        val current = _catalog.value
        if (current.section == PlayerSection.CONTINUE) {
            val page = repository.continueWatching(current.search, current.page)
            // The state is read again after the query, and the page is applied only if section,
            // search and page still match.
            val latest = _catalog.value
            if (latest.section == PlayerSection.CONTINUE &&
                latest.search == current.search &&
                latest.page == current.page
            ) {
                _catalog.value = latest.copy(
                    items = page.items,
                    hasNextPage = page.hasNextPage,
                )
            }
            return
        }

        val descriptor = repository.playbackDescriptor(itemId) ?: return
        val projection = descriptor.item ?: return
        val latest = _catalog.value
        val updatedItems = latest.items.map { item ->
            if (item.id == itemId) {
                // The favourite flag stays set if either the known favourite ids or the fresh
                // projection mark it.
                projection.copy(isFavorite = itemId in latest.favoriteIds || projection.isFavorite)
            } else {
                item
            }
        }
        // Entries inside favourite groups are always favourites.
        val updatedGroups = latest.favoriteGroups.map { group ->
            group.items.map { item ->
                if (item.id == itemId) projection.copy(isFavorite = true) else item
            }.let { items ->
                group.copy(
                    items = items,
                )
            }
        }
        // State is only written when an entry actually changed.
        if (updatedItems != latest.items || updatedGroups != latest.favoriteGroups) {
            _catalog.value = latest.copy(items = updatedItems, favoriteGroups = updatedGroups)
        }
    }

}

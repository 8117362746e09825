package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = StandalonePlayerRepository(application)
    private val _catalog = MutableStateFlow(CatalogUiState())
    val state: StateFlow<PlayerUiState> = combine(_ui, _catalog) { ui, catalog -> ui.copy(catalog = catalog) }.stateIn(viewModelScope, SharingStarted.Eagerly, PlayerUiState())

    private var contentJob: Job? = null
    private var categoryJob: Job? = null
    private var requestSequence: Long = 0

    private fun loadPage(section: PlayerSection, page: Int, append: Boolean, categoryIdOverride: String? = null, searchOverride: String? = null) {
        // Cancelling both jobs stops an earlier page or category load from landing after this one.
        // Cancellation is cooperative, so a load already past its last suspension point can still
        // finish.
        contentJob?.cancel()
        categoryJob?.cancel()
        // The id grows by one on every call, so each request gets a distinct non-zero id. Zero in
        // activeRequestId means no request is in flight.
        val requestKey = CatalogRequestKey(++requestSequence, section, categoryIdOverride, searchOverride)
        _catalog.value = _catalog.value.copy(loading = true, activeRequestId = requestKey.id)
        // These are read on the calling thread before the launch, so the categories and their
        // paging match the state when the request was made.
        val snapshotCategories = _catalog.value.categories
        val snapshotCategoryPage = _catalog.value.categoryPage
        val snapshotHasNextCategoryPage = _catalog.value.hasNextCategoryPage
        contentJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val config = repository.currentConfig() ?: error("Playlist não configurada.")
                when (section) {
                    PlayerSection.HOME -> {
                        // Live is fetched first because the same page also feeds liveNowNext. The
                        // merged list still puts series, then movies, then live.
                        val live = repository.liveContentPage(config, requestKey.categoryId, requestKey.query, page)
                        val result = buildList {
                            // This reads the items current when the coroutine runs, not when
                            // loadPage was called.
                            if (append) addAll(_catalog.value.items)
                            addAll(repository.seriesContentPage(config, requestKey.categoryId, requestKey.query, page))
                            addAll(repository.moviesContentPage(config, requestKey.categoryId, requestKey.query, page))
                            addAll(live)
                        }
                        // Categories are fetched only for the first page when none are held;
                        // otherwise the snapshot is reused.
                        val categories = if (page == 1 && snapshotCategories.isEmpty()) repository.homeCategories(config) else snapshotCategories
                        Triple(result, repository.liveNowNext(live), categories to (snapshotCategoryPage to snapshotHasNextCategoryPage))
                    }
                    PlayerSection.MOVIES -> {
                        val result = repository.moviesContentPage(config, requestKey.categoryId, requestKey.query, page)
                        val categories = if (page == 1 && snapshotCategories.isEmpty()) repository.movieCategories(config, 1) else snapshotCategories
                        Triple(result, emptyMap(), categories to (snapshotCategoryPage to snapshotHasNextCategoryPage))
                    }
                    PlayerSection.SERIES -> {
                        val result = repository.seriesContentPage(config, requestKey.categoryId, requestKey.query, page)
                        val categories = if (page == 1 && snapshotCategories.isEmpty()) repository.seriesCategories(config, 1) else snapshotCategories
                        Triple(result, emptyMap(), categories to (snapshotCategoryPage to snapshotHasNextCategoryPage))
                    }
                    PlayerSection.LIVE -> {
                        val result = repository.liveContentPage(config, requestKey.categoryId, requestKey.query, page)
                        val existingGuide = if (append) _catalog.value.liveGuide else emptyMap()
                        // Map plus lets a channel in the new page replace its existing guide
                        // entry.
                        val guide = (existingGuide + repository.liveNowNext(result)).toMap()
                        // Live reloads categories when the section changes or none are held. Its
                        // category paging is always reset to page 1 with no next page.
                        val categories = if (section == _catalog.value.section && snapshotCategories.isNotEmpty()) snapshotCategories else repository.liveCategories(config, 1)
                        Triple(result, guide, categories to (1 to false))
                    }
                }
            }.onSuccess { (items, guide, categoryBundle) ->
                val (categories, categoryState) = categoryBundle
                val (categoryPage, hasNextCategoryPage) = categoryState
                _catalog.value = _catalog.value.copy(
                    loading = false,
                    loadingMore = false,
                    loadingCategories = false,
                    section = section,
                    activeRequestId = 0,
                    items = items,
                    liveGuide = guide,
                    categories = categories,
                    categoryPage = categoryPage,
                    hasNextCategoryPage = hasNextCategoryPage,
                    selectedCategoryId = requestKey.categoryId,
                    searchQuery = requestKey.query,
                    page = page,
                    // Home agrega várias seções e não pagina.
                    hasNext = section != PlayerSection.HOME && items.isNotEmpty(),
                )
            }.onFailure {
                // On failure the previous items, categories and section stay as they were; only
                // the loading flags and the request id are cleared.
                _catalog.value = _catalog.value.copy(loading = false, loadingMore = false, loadingCategories = false, activeRequestId = 0, error = friendlyError(it))
            }
        }
    }

    /**
     * Abre os detalhes de um item do catálogo com o progresso salvo; canais ao vivo só registram o evento.
     */
    fun openItem(item: CatalogItem) {
        // The event is queued before the live-channel return, so live channels are still recorded.
        enqueueEvent("CONTENT_SELECTED", contentId = item.id)
        if (item.type == "LIVE_CHANNEL") return
        viewModelScope.launch(Dispatchers.IO) {
            // Clearing the selection first keeps the previous item's details from showing while
            // this one loads.
            _catalog.value = _catalog.value.copy(loading = true, selectedItem = null, seriesPlaybackTarget = null, error = null)
            runCatching {
                val freshDescriptor = repository.playbackDescriptor(item.id)
                // If there is no fresh descriptor, the item passed in is used as is.
                val enriched = freshDescriptor?.item ?: item
                // Progresso de watchStateFor substitui o do item; sem estado (ou concluído) fica nulo.
                var resumeSeconds: Int? = null
                var metaDurationSeconds: Int? = null
                var metaProgressPercent: Int? = null
                if (enriched.type == "MOVIE" || enriched.type == "EPISODE") {
                    val ws = repository.watchStateFor(enriched.id)
                    if (ws != null && !ws.completed) {
                        resumeSeconds = ws.positionSeconds
                        metaDurationSeconds = ws.durationSeconds
                        // Percentual só com duração conhecida.
                        metaProgressPercent = if (ws.durationSeconds > 0) ((ws.positionSeconds * 100) / ws.durationSeconds).coerceIn(0, 100) else null
                    }
                }
                val enrichedWithResume = enriched.copy(
                    resumePositionSeconds = resumeSeconds,
                    metaDurationSeconds = metaDurationSeconds,
                    metaProgressPercent = metaProgressPercent,
                )
                // Only series fetch season details and a playback target; other types get nulls.
                if (enrichedWithResume.type == "SERIES") {
                    val details = repository.series(enrichedWithResume)
                    val seriesTarget = repository.seriesPlaybackTarget(enrichedWithResume.id)
                    OpenedCatalogDetails(enrichedWithResume, details, seriesTarget)
                } else {
                    OpenedCatalogDetails(enrichedWithResume, null, null)
                }
            }.onSuccess { result ->
                _catalog.value = _catalog.value.copy(
                    loading = false,
                    series = result.series,
                    selectedItem = result.item,
                    seriesPlaybackTarget = result.target,
                )
            }.onFailure {
                // On failure selectedItem stays null from the reset above.
                _catalog.value = _catalog.value.copy(loading = false, error = friendlyError(it))
            }
        }
    }

    fun loadMoreSeasons() {}

    fun loadSeasonEpisodes(seasonId: String, append: Boolean) {}

    fun toggleFavorite(item: CatalogItem) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { repository.toggleFavorite(item.id) }
                .onSuccess { saved ->
                    val catalog = _catalog.value
                    // Every entry with the same id is updated, not just the first one.
                    val updatedItems = catalog.items.map { candidate ->
                        if (candidate.id == item.id) candidate.copy(favorite = saved) else candidate
                    }
                    // Ao remover, o item sai dos grupos; grupos vazios somem.
                    val updatedFavorites = catalog.favoriteGroups.map { group ->
                        val items = group.items.map { candidate ->
                            if (candidate.id == item.id) candidate.copy(favorite = saved) else candidate
                        }.let { if (saved) it else it.filterNot { candidate -> candidate.id == item.id } }
                        group.copy(items = items)
                    }.filter { it.items.isNotEmpty() }
                    val favoriteIds = if (saved) catalog.favoriteIds + item.id else catalog.favoriteIds - item.id
                    _catalog.value = catalog.copy(items = updatedItems, favoriteGroups = updatedFavorites, favoriteIds = favoriteIds)
                    // The message and the event come only after the repository call succeeds.
                    showTransientMessage(if (saved) "Adicionado aos Favoritos." else "Removido dos Favoritos.")
                    enqueueEvent(if (saved) "FAVORITE_ADDED" else "FAVORITE_REMOVED", contentId = item.id)
                }
                .onFailure { _catalog.value = _catalog.value.copy(error = friendlyError(it)) }
        }
    }

}

package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApkInstallResult
import com.ixtavan.hub.tv.data.ApkUpdateInstaller
import com.ixtavan.hub.tv.data.AppUpdateRelease
import com.ixtavan.hub.tv.data.CatalogSyncFailure
import com.ixtavan.hub.tv.data.CatalogSyncFailureStage
import com.ixtavan.hub.tv.data.CatalogSyncPhase
import com.ixtavan.hub.tv.data.CatalogSyncProgress
import com.ixtavan.hub.tv.data.CatalogSynchronizationState
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.data.catalogSyncFailureOrNull
import com.ixtavan.hub.tv.data.categoryForCatalogSync
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var store: InstallationStore
    private lateinit var repository: StandalonePlayerRepository
    private lateinit var liveHealth: LiveChannelHealthCoordinator

    private val _appUpdate = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)

    private val _state = MutableStateFlow<PlayerUiState>(
        PlayerUiState.Idle(ShellTab.HOME),
    )
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    private val _catalog = MutableStateFlow(CatalogUiState())
    private val catalogRebuildSession = CatalogRebuildSessionCoordinator()

    private var appUpdateJob: Job? = null
    private var categoryJob: Job? = null
    private var channelSwitchJob: Job? = null

    private var contentJob: Job? = null
    @Volatile
    private var failedCatalogRebuildId: Long? = null
    private var playbackJob: Job? = null
    private var playbackRequestId = 0L
    private var requestSequence = 0L
    @Volatile
    private var resettingPlayer = false
    private var sourceRecoveryJob: Job? = null

    /**
     * Bumping playbackRequestId makes any id captured before this call differ from the current
     * one, so requests already in flight can be told apart from newer ones.
     */
    private fun cancelPendingPlayback() {
        sourceRecoveryJob?.cancel()
        sourceRecoveryJob = null
        playbackRequestId += 1
        playbackJob?.cancel()
        playbackJob = null
        channelSwitchJob?.cancel()
        channelSwitchJob = null
    }

    fun downloadAppUpdate(release: AppUpdateRelease) {
        // A second tap during a download is ignored rather than starting a parallel download.
        if (appUpdateJob?.isActive == true) return
        _appUpdate.value = AppUpdateUiState.Downloading
        appUpdateJob = viewModelScope.launch {
            runCatching {
                ApkUpdateInstaller.downloadAndOpenInstaller(
                    getApplication(),
                    release,
                )
            }.onSuccess { result ->
                _appUpdate.value = when (result) {
                    ApkInstallResult.InstallerOpened -> AppUpdateUiState.Idle
                    ApkInstallResult.UnknownSourcesPermissionRequired ->
                        AppUpdateUiState.UnknownSourcesPermissionRequired
                }
            }.onFailure {
                _appUpdate.value = AppUpdateUiState.Failed("Não foi possível instalar a atualização. O player continua funcionando normalmente.",
                )
            }
        }
    }

    fun dismissAppUpdate() {
        // The update state cannot be dismissed while a download is still running.
        if (appUpdateJob?.isActive == true) return
        _appUpdate.value = AppUpdateUiState.Idle
    }

    fun returnHome() {
        contentJob?.cancel()
        categoryJob?.cancel()
        cancelPendingPlayback()
        // This resets the catalog to READY with no section, so loadMore, loadCategory and search
        // return early until a section is loaded again.
        requestSequence += 1
        _catalog.value = CatalogUiState(
            state = CatalogSynchronizationState.READY,
            requestId = requestSequence,
        )
    }

    /**
     * The new session is started before anything else so that owns() checks with an older rebuild
     * id fail from here on.
     */
    private fun beginCatalogRebuild(): Long = catalogRebuildSession.begin().also {
        failedCatalogRebuildId = null
        liveHealth.onCatalogCleared()
        contentJob?.cancel()
        contentJob = null
        categoryJob?.cancel()
        categoryJob = null
        cancelPendingPlayback()
        // A new requestId makes category pages loaded for the previous catalog fail the requestId
        // check in loadMoreCategories and get dropped.
        requestSequence += 1
        _catalog.value = CatalogUiState(
            state = CatalogSynchronizationState.SYNCING,
            requestId = requestSequence,
        )
        _state.value = PlayerUiState.PreparingCatalog(
            CatalogSyncProgress(CatalogSyncPhase.CONNECTING, 0),
        )
    }

    /**
     * A rebuild that has since been replaced by a newer one must not reset the progress screen.
     */
    private fun ensureCatalogRebuild(rebuildId: Long) {
        if (!catalogRebuildSession.owns(rebuildId)) return
        _state.value = PlayerUiState.PreparingCatalog(
            CatalogSyncProgress(CatalogSyncPhase.CONNECTING, 0),
        )
    }

    /**
     * Progress from a replaced rebuild is ignored, so an old sync cannot overwrite the current
     * one's phase.
     */
    private fun updateCatalogProgress(rebuildId: Long, progress: CatalogSyncProgress) {
        if (!catalogRebuildSession.owns(rebuildId)) return
        _catalog.value = _catalog.value.copy(state = CatalogSynchronizationState.SYNCING,
        )
        _state.value = PlayerUiState.PreparingCatalog(progress)
    }

    private fun showCatalogSyncFailure(
        rebuildId: Long? = null,
        error: Throwable? = null,
    ) {
        // While authorization is denied or the player is being reset, no failure screen is shown,
        // so those states stay on screen.
        if (store.authorizationDenied() || resettingPlayer) return
        if (rebuildId != null && !catalogRebuildSession.owns(rebuildId)) return
        val hasPrevious = repository.cachedSnapshot() != null
        // Errors that are not already a catalog sync failure are reported as PROVISIONING
        // failures. With no error, failure stays null.
        val catalogFailure = error?.let(::catalogSyncFailureOrNull)
            ?: error?.let {
                CatalogSyncFailure(
                    stage = CatalogSyncFailureStage.PROVISIONING,
                    category = categoryForCatalogSync(it),
                )
            }
        _state.value = PlayerUiState.CatalogSyncFailed(
            errorMessage = "Não foi possível atualizar o conteúdo. Verifique a conexão e tente novamente.",
            hasPreviousCatalog = hasPrevious,
            failure = catalogFailure,
            deviceReference = store.deviceReference(),
            activationCode = store.activationCode(),
        )
        _catalog.value = _catalog.value.copy(
            state = CatalogSynchronizationState.SYNC_FAILED,
        )
        // With no id given, this falls back to the active session, so returnToPreviousCatalog can
        // still finish it. It may be null if no session is active.
        failedCatalogRebuildId = rebuildId ?: catalogRebuildSession.active()
    }

    fun returnToPreviousCatalog() {
        val rebuild = failedCatalogRebuildId
        // The failed rebuild is finished before the snapshot is shown. Without a cached snapshot,
        // the session is still finished but the screen is left as it is.
        if (rebuild != null) catalogRebuildSession.finish(rebuild)
        failedCatalogRebuildId = null
        repository.cachedSnapshot()?.let { showSnapshot(it, true) }
    }

    fun loadSection(section: PlayerSection, search: String = "") {
        if (store.authorizationDenied()) return
        // Sections are only loaded while the player is Active. In any other state the call is
        // ignored.
        if (_state.value !is PlayerUiState.Active) return
        contentJob?.cancel()
        categoryJob?.cancel()
        DebugLocalPerformance.sectionOpened(section.route)
        _catalog.value = CatalogUiState(section = section,
            loading = true,
            search = search,
        )
        loadPage(section, 1, false, null, search)
    }

    fun loadCategory(categoryId: String?) {
        val section = _catalog.value.section ?: return
        _catalog.value = _catalog.value.copy(
            loading = true,
            selectedCategoryId = categoryId,
            errorMessage = null,
        )
        loadPage(section, 1, false, categoryId, _catalog.value.search)
    }

    fun search(query: String) {
        val section = _catalog.value.section ?: return
        _catalog.value = _catalog.value.copy(search = query,
            loading = true,
            errorMessage = null,
        )
        loadPage(section, 1, false, _catalog.value.selectedCategoryId, query)
    }

    fun loadMore() {
        val current = _catalog.value
        val section = current.section ?: return
        // The loading flag stops repeated calls from requesting the same next page twice.
        if (current.loading || !current.hasNextPage) return
        _catalog.value = current.copy(loading = true)
        loadPage(section, current.page + 1, true, current.selectedCategoryId, current.search)
    }

    fun loadMoreCategories() {
        val current = _catalog.value
        val section = current.section ?: return
        if (current.loading || !current.hasNextCategoryPage) return
        if (section.categoryType == null) return
        val requestId = current.requestId
        // For example, with categoryPage 2 this requests page 3 and appends its items.
        val nextPage = current.categoryPage + 1
        _catalog.value = current.copy(loading = true)
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching { repository.categories(section, nextPage) }
                .onSuccess { page ->
                    val latest = _catalog.value
                    // Results for a section, request or page that is no longer current are dropped.
                    if (latest.section == section &&
                        latest.requestId == requestId && latest.categoryPage == current.categoryPage) { _catalog.value = latest.copy(loading = false,
                            categories = latest.categories + page.items,
                            categoryPage = page.page,
                            hasNextCategoryPage = page.hasNextPage,
                        )
                    }
                }
                .onFailure { throwable ->
                    val latest = _catalog.value
                    // Failures only check section and requestId, so the error is still shown if
                    // another page has been appended in the meantime.
                    if (latest.section == section && latest.requestId == requestId) { _catalog.value = latest.copy(loading = false,
                            errorMessage = friendlyError(throwable),
                        )
                    }
                }
        }
    }

}

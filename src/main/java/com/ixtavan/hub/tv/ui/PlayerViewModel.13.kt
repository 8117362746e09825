package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.InterruptedPlaybackSession
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.data.WatchState
import com.ixtavan.hub.tv.player.PlaybackProgressSnapshot
import com.ixtavan.hub.tv.player.PlaybackSessionPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private var channelSwitchJob: Job? = null
    private var easyModeAutoStartAttempted = false
    private val store: InstallationStore
    private val repository: StandalonePlayerRepository
    private val _state: MutableStateFlow<PlayerUiState>
    private val _catalog: MutableStateFlow<CatalogUiState>

    /**
     * Runs only when that episode belongs to the series whose details are open; otherwise the
     * catalog is left untouched.
     */
    private fun refreshOpenSeriesDetailsAfterEpisodeConsumption(episodeId: String) {
        val currentCatalog = _catalog.value
        val openSeries = currentCatalog.series?.item ?: return
        val descriptor = repository.playbackDescriptor(episodeId) ?: return
        if (descriptor.seriesId != openSeries.id) return
        val refreshed = repository.cachedSeries(openSeries)
        val playbackTarget = repository.seriesPlaybackTarget(openSeries.id)
        // Re-read the catalog after the repository calls so other fields changed meanwhile are
        // kept.
        val latestCatalog = _catalog.value
        // The open series may have changed while the details were being reloaded.
        if (latestCatalog.series?.item?.id != openSeries.id) return
        _catalog.value = latestCatalog.copy(
            series = refreshed,
            playbackTarget = playbackTarget,
        )
    }

    fun switchEasyModeChannel(delta: Int) {
        val catalog = _catalog.value
        val playback = catalog.playback ?: return
        val currentChannel = playback.first
        if (currentChannel.type != "LIVE_CHANNEL") return

        // Only the latest channel change is applied.
        channelSwitchJob?.cancel()
        channelSwitchJob = viewModelScope.launch(Dispatchers.IO) {
            val next = repository.adjacentEasyModeLiveChannel(currentChannel.id, delta)
            // A null or unchanged neighbour leaves the current channel playing.
            if (next != null && next.id != currentChannel.id) {
                play(next)
            }
        }
    }

    fun resumeEasyModePlayback() {
        val active = _state.value as? PlayerUiState.Active ?: return
        if (!active.configuration.player.easyModeEnabled) return
        if (_catalog.value.playback != null) return

        // Clearing the flag lets auto-start be tried again for this provisioning.
        easyModeAutoStartAttempted = false
        val provisioning = repository.activeProvisioning() ?: return
        maybeAutoStartEasyMode(provisioning)
    }

    fun recordWatchState(
        itemId: String,
        positionSeconds: Int,
        durationSeconds: Int,
    ) {
        // A non-positive duration is skipped, as no progress can be derived from it.
        if (durationSeconds <= 0) return
        // Progress is captured on the calling thread; only saving and the event run on IO.
        val watchState = repository.captureProgress(itemId, positionSeconds, durationSeconds)
        viewModelScope.launch(Dispatchers.IO) {
            repository.persistWatchState(watchState)
            enqueueEvent(
                type = "PROGRESS_UPDATED",
                itemId = itemId,
                positionSeconds = positionSeconds,
                durationSeconds = durationSeconds,
            )
        }
    }

    suspend fun flushCurrentWatchState(
        item: CatalogItem,
        snapshot: PlaybackProgressSnapshot?,
    ): Boolean = withContext(Dispatchers.IO) {
        // A snapshot counts only if it is for this item, the item type keeps a historical
        // position, and it is not live. Milliseconds are truncated to whole seconds, e.g. 90_500
        // ms becomes 90 s.
        val positionSeconds = snapshot
            ?.takeIf { it.itemId == item.id && PlaybackSessionPolicy.persistsHistoricalPosition(item.type) && !it.isLive }
            ?.positionMs
            ?.let { ms -> (ms / 1_000L).toInt().coerceAtLeast(0) }
        // A zero or negative duration leaves this null, so nothing is persisted.
        val durationSeconds = snapshot
            ?.takeIf { it.itemId == item.id && PlaybackSessionPolicy.persistsHistoricalPosition(item.type) && !it.isLive }
            ?.durationMs
            ?.takeIf { it > 0L }
            ?.let { ms -> (ms / 1_000L).toInt().coerceAtLeast(0) }
        if (positionSeconds == null || durationSeconds == null) return@withContext false
        val watchState = repository.captureProgress(
            itemId = item.id,
            positionSeconds = positionSeconds,
            durationSeconds = durationSeconds,
        )
        val proofOutcome = repository.persistWatchState(watchState)
        enqueueEvent(
            type = "PROGRESS_UPDATED",
            itemId = item.id,
            positionSeconds = positionSeconds,
            durationSeconds = durationSeconds,
        )
        // Only an Accepted proof adds the consumed event and refreshes open series details.
        if (proofOutcome == StandalonePlayerRepository.WatchStateProofOutcome.Accepted) {
            enqueueEvent(
                type = "ITEM_MARKED_CONSUMED",
                itemId = item.id,
                positionSeconds = positionSeconds,
                durationSeconds = durationSeconds,
            )
            refreshOpenSeriesDetailsAfterEpisodeConsumption(item.id)
        }
        // Any outcome other than Rejected counts as a successful flush.
        proofOutcome != StandalonePlayerRepository.WatchStateProofOutcome.Rejected
    }

    suspend fun flushWatchState(
        itemId: String,
        positionSeconds: Int,
        durationSeconds: Int,
    ) {
        withContext(Dispatchers.IO) {
            // Same non-positive duration guard as recordWatchState, but this waits for the save to
            // finish.
            if (durationSeconds <= 0) return@withContext
            val watchState = repository.captureProgress(itemId, positionSeconds, durationSeconds)
            val proofOutcome = repository.persistWatchState(watchState)
            enqueueEvent(
                type = "PROGRESS_UPDATED",
                itemId = itemId,
                positionSeconds = positionSeconds,
                durationSeconds = durationSeconds,
            )
            if (proofOutcome == StandalonePlayerRepository.WatchStateProofOutcome.Accepted) {
                enqueueEvent(
                    type = "ITEM_MARKED_CONSUMED",
                    itemId = itemId,
                    positionSeconds = positionSeconds,
                    durationSeconds = durationSeconds,
                )
                refreshOpenSeriesDetailsAfterEpisodeConsumption(itemId)
            }
        }
    }

    internal suspend fun restartWatchState(item: CatalogItem): WatchState? = withContext(Dispatchers.IO) {
        repository.restartWatchState(item.id)
    }

    fun restartAndPlay(item: CatalogItem) {
        viewModelScope.launch {
            // The reset must complete before playback starts at 0, or the old position could be
            // used.
            withContext(Dispatchers.IO) {
                repository.restartWatchState(item.id)
            }
            play(item, 0L)
        }
    }

    suspend fun checkpointSystemInterruption(
        item: CatalogItem,
        snapshot: PlaybackProgressSnapshot?,
    ): Boolean = withContext(Dispatchers.IO) {
        // Without an active provisioning and its source version nothing is saved and the result is
        // false.
        val provisioning = repository.activeProvisioning() ?: return@withContext false
        val sourceVersion = provisioning.control?.sourceVersion ?: return@withContext false
        // Without a usable snapshot the session is still saved, with position and duration 0.
        val interruptedSnapshot = snapshot
            ?.takeIf { it.itemId == item.id }
            ?.takeIf { PlaybackSessionPolicy.persistsHistoricalPosition(item.type) && !it.isLive }
        val interruptedSaved = store.saveInterruptedPlayback(
            InterruptedPlaybackSession(
                itemId = item.id,
                itemType = item.type,
                positionMs = interruptedSnapshot?.positionMs ?: 0L,
                durationMs = interruptedSnapshot?.durationMs ?: 0L,
                safeReopenVersion = sourceVersion,
            ),
        )
        // Runs after the interruption record is saved; a null snapshot makes this false, so the
        // result is true only when both succeed.
        val progressFlushed = flushCurrentWatchState(item, interruptedSnapshot)
        interruptedSaved && progressFlushed
    }

}

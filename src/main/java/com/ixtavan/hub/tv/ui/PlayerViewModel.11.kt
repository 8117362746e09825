package com.ixtavan.hub.tv.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import com.ixtavan.hub.tv.player.RepairCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val store = InstallationStore(application)
    private val repository = StandalonePlayerRepository(store)
    private val repairCoordinator = RepairCoordinator(application, repository, store)
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Activating)
    private val _catalog = MutableStateFlow(CatalogUiState())
    private val liveHealth = LiveChannelHealthCoordinator(this)
    private var playbackJob: Job? = null
    private var sourceRecoveryJob: Job? = null
    private var playbackRequestId = 0L
    private var liveSelectionStarted: Pair<String, Long>? = null

    fun play(item: CatalogItem, restorePositionMs: Long? = null) {
        if (store.authorizationDenied()) return
        if (_state.value !is PlayerUiState.Active) return
        // Only live channels record a selection time; any other item clears it, so
        // liveSelectionStartedAtMs returns null for it.
        liveSelectionStarted = item.id.takeIf { item.type == "LIVE_CHANNEL" }?.let { it to SystemClock.elapsedRealtime() }
        DebugLocalPerformance.playbackRequested()
        sourceRecoveryJob?.cancel()
        sourceRecoveryJob = null
        playbackJob?.cancel()
        // Each request takes a new id, and results from an older id are dropped, so a slow lookup
        // can't overwrite a newer selection.
        val requestId = ++playbackRequestId
        _catalog.value = _catalog.value.copy(playbackLoading = true, error = null)
        playbackJob = viewModelScope.launch {
            liveHealth.pauseForUserPlayback()
            runCatching {
                withContext(Dispatchers.IO) {
                    val playback = repository.playback(item)
                    // When the active admin profile owns this custom channel, it is rebuilt with
                    // the current micro streams; otherwise, or if that gives null, the requested
                    // item is used.
                    val nextItem = store.activeAdminProfile()
                        ?.takeIf { it.customChannelId == item.id }
                        ?.let { profile ->
                            repository.customChannel(profile.customChannelId!!, microStreams = _catalog.value.microStreams)
                                ?.catalogItem(active = true, profile = profile)
                        } ?: item
                    // A caller-given position applies only to a movie VOD that resolved to the
                    // same id; everything else goes through the resume policy.
                    val resume = if (restorePositionMs != null && nextItem.type == "MOVIE_VOD" && nextItem.id == item.id) {
                        playback to restorePositionMs
                    } else {
                        PlaybackResumePolicy.restoreResult(nextItem, playback, repository.resumePosition(nextItem))
                    }
                    Triple(nextItem, resume.first, resume.second)
                }
            }.onSuccess { (resolvedItem, playback, resolvedRestorePositionMs) ->
                // A newer request has superseded this one.
                if (requestId != playbackRequestId) return@onSuccess
                DebugLocalPerformance.playbackUrlReady()
                if (resolvedItem.type == "LIVE_CHANNEL") {
                    store.saveLastLiveChannelId(resolvedItem.id)
                }
                // Clears the previous item's EPG so it isn't shown against the new playback.
                _catalog.value = _catalog.value.copy(
                    playbackLoading = false,
                    playback = resolvedItem.copy(
                        isFavorite = resolvedItem.isFavorite ||
                            resolvedItem.id in _catalog.value.favoriteIds
                    ) to playback,
                    restorePositionMs = resolvedRestorePositionMs,
                    epg = null
                )
                if (resolvedItem.type == "LIVE_CHANNEL") {
                    // EPG errors are ignored, and the result applies only while this request is
                    // still current.
                    runCatching { repository.epg(resolvedItem.id) }
                        .onSuccess { epg ->
                            if (requestId == playbackRequestId) {
                                _catalog.value = _catalog.value.copy(epg = epg)
                            }
                        }
                }
            }.onFailure { error ->
                if (requestId == playbackRequestId && error !is CancellationException) {
                    _catalog.value = _catalog.value.copy(
                        playbackLoading = false,
                        error = friendlyError(error)
                    )
                    // Live health stays paused after a successful open and resumes only when this
                    // open fails.
                    liveHealth.resumeAfterUserPlayback()
                }
            }
        }
    }

    fun cancelPendingPlaybackOpen() {
        playbackJob?.cancel()
        playbackJob = null
        // Bumping the id makes any in-flight result stale even if the cancelled job still reaches
        // its success or failure handler.
        playbackRequestId++
        if (_catalog.value.playback == null) {
            _catalog.value = _catalog.value.copy(playbackLoading = false)
        }
        // Resumes live health only when nothing is playing.
        if (_catalog.value.playback == null) liveHealth.resumeAfterUserPlayback()
    }

    fun liveSelectionStartedAtMs(itemId: String): Long? = liveSelectionStarted?.takeIf { it.first == itemId }?.second

    fun observeLivePlayback(itemId: String, observation: LiveChannelHealthObservation) {
        viewModelScope.launch { recordLiveHealthAndRefresh(itemId, observation) }
    }

    fun onAppForegroundChanged(foreground: Boolean) {
        liveHealth.onForegroundChanged(foreground)
        // Repair runs only while the app is in the foreground.
        if (!foreground) repairCoordinator.cancel()
    }

    fun startQuickRepair(): Boolean = repairCoordinator.start()

    fun cancelQuickRepair() {
        repairCoordinator.cancel()
    }

    fun dismissQuickRepairResult() {
        repairCoordinator.dismissResult()
    }

}

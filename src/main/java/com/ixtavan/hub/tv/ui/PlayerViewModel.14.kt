package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.CatalogItem
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.SourceRecoveryPolicy
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.player.InProcessInterruptedPlaybackRestore
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import com.ixtavan.hub.tv.player.LiveRecoveryPolicy
import com.ixtavan.hub.tv.player.PlaybackExitReason
import com.ixtavan.hub.tv.player.PlaybackProgressSnapshot
import com.ixtavan.hub.tv.player.PlaybackSessionPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val store = InstallationStore(application)
    private val repository = StandalonePlayerRepository(application, store)
    private val liveHealth = LiveChannelHealthCoordinator(application, store)
    private val interruptedPlaybackRestore = InProcessInterruptedPlaybackRestore()
    private val _catalog = MutableStateFlow(CatalogUiState())
    private var interruptedPlaybackCheckpointJob: Job? = null
    private var interruptedPlaybackResumeJob: Job? = null
    private var sourceRecoveryJob: Job? = null

    fun checkpointAndArmInterruptedPlaybackRestore(
        item: CatalogItem,
        snapshot: PlaybackProgressSnapshot?
    ) {
        interruptedPlaybackCheckpointJob?.cancel()
        interruptedPlaybackCheckpointJob = viewModelScope.launch {
            if (checkpointSystemInterruption(item, snapshot)) {
                interruptedPlaybackRestore.arm()
            }
        }
    }

    fun resumeInterruptedPlayback() {
        if (_catalog.value.playback != null) return
        if (interruptedPlaybackResumeJob?.isActive == true) return
        interruptedPlaybackResumeJob = viewModelScope.launch(Dispatchers.IO) {
            // Wait for any checkpoint still being written, so consume() sees the arm() from the
            // latest interruption and the store holds the matching session.
            interruptedPlaybackCheckpointJob?.join()
            // The restore runs at most once per arm(). Once consumed, later calls return here
            // until the next checkpoint arms it again.
            if (!interruptedPlaybackRestore.consume()) return@launch
            val session = store.interruptedPlayback() ?: return@launch
            val activeProvisioning = repository.activeProvisioning()
            val sourceVersion = activeProvisioning?.control?.sourceVersion
            val item = repository.playbackDescriptor(session.itemId)?.item
            if (
                sourceVersion == null ||
                item == null ||
                !PlaybackSessionPolicy.isValid(session, sourceVersion, item.type)
            ) {
                // A session with no active source version, an unknown item, or one that fails the
                // policy check is dropped so it is never retried.
                store.clearInterruptedPlayback()
                return@launch
            }
            withContext(Dispatchers.Main.immediate) {
                resumeInterruptedSession(item, session)
            }
        }
    }

    fun completeInterruptedPlaybackResume(itemId: String) {
        // Clear only when the stored session is for this item, so a checkpoint for another item
        // survives.
        if (store.interruptedPlayback()?.itemId == itemId) {
            store.clearInterruptedPlayback()
        }
    }

    fun closePlayback(reason: PlaybackExitReason = PlaybackExitReason.USER_EXIT) {
        // Only an explicit user exit discards the interrupted session. Other exit reasons keep it
        // so it can still be resumed.
        if (reason == PlaybackExitReason.USER_EXIT) {
            store.clearInterruptedPlayback()
        }
        cancelPendingPlayback()
        sourceRecoveryJob?.cancel()
        sourceRecoveryJob = null
        _catalog.value = _catalog.value.copy(
            playback = null,
            pendingPlayback = null,
            playbackNotice = null,
            message = null,
        )
        liveHealth.resumeAfterUserPlayback()
    }

    fun clearDetails() {
        _catalog.value = _catalog.value.copy(
            details = null,
            series = null,
            seriesEpisodes = null,
            message = null,
        )
    }

    fun clearImageCache() {
        viewModelScope.launch(Dispatchers.IO) {
            store.clearImageCache()
            showTransientMessage("Cache de imagens limpo.")
        }
    }

    fun restartCatalogSession() {
        refresh()
    }

    fun playbackEvent(
        itemId: String,
        eventType: String,
        positionSeconds: Int?,
        errorCode: String?
    ) {
        // A recovered signal cancels any pending source recovery and is not queued as an event.
        if (eventType == "PLAYBACK_RECOVERED") {
            sourceRecoveryJob?.cancel()
            sourceRecoveryJob = null
            return
        }
        enqueueEvent(
            eventType = eventType,
            itemId = itemId,
            positionSeconds = positionSeconds,
            errorCode = errorCode,
        )
        // The event is still recorded, but errors the player recovers from itself never reach the
        // backend.
        if (LiveRecoveryPolicy.handlesLocally(errorCode)) return
        if (eventType.contains("FAILED", ignoreCase = true) || eventType == "ERROR") {
            val deviceToken = store.deviceToken() ?: return
            // Only one recovery runs at a time. Further failures during it are recorded but start
            // nothing.
            if (sourceRecoveryJob?.isActive == true) return
            // Ask the backend for a replacement source and swap it into the running playback.
            sourceRecoveryJob = viewModelScope.launch {
                enqueueEvent("RECOVERY_STARTED", itemId, positionSeconds, errorCode)
                val recovery = repository.recoverSource(
                    installationId = store.installationId(),
                    deviceToken = deviceToken,
                    playbackId = itemId,
                    reason = errorCode ?: "PLAYBACK_FAILED",
                )
                if (recovery != null && recovery.retryAfterSeconds > 0) {
                    delay(SourceRecoveryPolicy.retryDelayMillis(recovery.retryAfterSeconds))
                }
                if (recovery != null) {
                    showSnapshot(recovery.snapshot, false)
                    val current = _catalog.value.playback
                    // If fetching the replacement playback fails, the current playback stays as it
                    // is. The event below still reports RECOVERY_SUCCEEDED because recovery was
                    // non-null.
                    val playback = runCatching {
                        repository.playback(recovery.contentId)
                    }.getOrNull()
                    // Swap only if the same item is still playing. The id moves to the recovered
                    // contentId, and playbackRecoveryVersion goes up on every swap.
                    if (current != null && current.first.id == itemId && playback != null) {
                        _catalog.value = _catalog.value.copy(
                            playback = current.first.copy(id = recovery.contentId) to playback,
                            playbackRecoveryVersion = _catalog.value.playbackRecoveryVersion + 1,
                            playbackError = null,
                            message = null,
                        )
                    }
                }
                enqueueEvent(
                    if (recovery != null) "RECOVERY_SUCCEEDED" else "RECOVERY_FAILED",
                    itemId,
                    positionSeconds,
                    errorCode,
                )
                flushEvents()
            }
        }
    }
}

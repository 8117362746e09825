package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.HdChannelCategory
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.PlayerSection
import com.ixtavan.hub.tv.data.ProvisioningPackage
import com.ixtavan.hub.tv.data.SourceException
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import java.net.SocketTimeoutException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val store: InstallationStore = InstallationStore(application)
    private val api: DeviceApi = DeviceApi()
    private val repository: StandalonePlayerRepository = StandalonePlayerRepository(store, api)
    private val _catalog: MutableStateFlow<CatalogUiState> = MutableStateFlow(CatalogUiState())
    private var requestSequence: Long = 0
    private var contentJob: Job? = null
    private var easyModeAutoStartAttempted: Boolean = false

    private fun maybeAutoStartEasyMode(provisioning: ProvisioningPackage) {
        if (provisioning.player.easyModeEnabled && !easyModeAutoStartAttempted) {
            // The flag is set before the lookup starts, so auto-start is tried only once per view
            // model, even when no channel is found and the fallback runs.
            easyModeAutoStartAttempted = true
            // Cancels any earlier content load so it cannot overwrite the catalog state set below.
            contentJob?.cancel()
            contentJob = viewModelScope.launch(Dispatchers.IO) {
                val channel = repository.easyModeLiveChannel()
                if (channel == null) {
                    // The fallback touches UI state, so it runs on the main dispatcher.
                    withContext(Dispatchers.Main.immediate) { easyModeFallback() }
                    return@launch
                }
                val categories = repository.categories(PlayerSection.LIVE, 1)
                val recommended = provisioning.player.recommendedItemIds.toSet()
                val selectedCategory = when {
                    channel.id in recommended -> "ixtavan:virtual:live:recommended"
                    HdChannelCategory.matchesItem(channel.type, channel.name) -> "ixtavan:virtual:live:hd"
                    else -> null
                }
                // Each catalog replacement takes a new, increasing generation number, so state
                // from an older request can be told apart from this one.
                val generation = ++requestSequence
                _catalog.value = CatalogUiState(
                    section = PlayerSection.LIVE,
                    catalogGeneration = generation,
                    loading = true,
                    items = listOf(channel),
                    favoriteIds = if (channel.isFavorite) setOf(channel.id) else emptySet(),
                    categories = categories.items,
                    categoryPage = categories.page,
                    hasMoreCategories = categories.hasNextPage,
                    activationStep = 1,
                    loadingCatalog = false,
                    activeCategoryId = selectedCategory
                )
                openItem(channel)
                play(channel)
            }
        }
    }

    private fun showTransientMessage(message: String) {
        _catalog.value = _catalog.value.copy(message = message)
        viewModelScope.launch {
            delay(2_500)
            // The message is cleared only if it is still the one shown. If message A is shown at 0
            // s and B at 1 s, A's timer at 2.5 s leaves B on screen.
            if (_catalog.value.message == message) _catalog.value = _catalog.value.copy(message = null)
        }
    }

    private fun enqueueEvent(
        type: String,
        itemId: String? = null,
        positionSeconds: Int? = null,
        errorCode: String? = null,
        durationSeconds: Int? = null
    ) {
        // Map player state aliases to the canonical event types
        val contractType = when (type) {
            "PLAYING", "START", "PLAYBACK_STARTED" -> "PLAYBACK_STARTED"
            "BUFFER", "BUFFERING", "PLAYBACK_BUFFERING" -> "PLAYBACK_BUFFERING"
            "FAILED", "ERROR", "PLAYBACK_FAILED" -> "PLAYBACK_FAILED"
            "COMPLETE", "COMPLETED", "PLAYBACK_COMPLETED" -> "PLAYBACK_COMPLETED"
            else -> type
        }
        val event = JSONObject()
            .put("type", contractType)
            .put("occurredAt", Instant.now().toString())
        itemId?.let { event.put("localContentId", it) }
        positionSeconds?.let { event.put("positionSeconds", it) }
        durationSeconds?.let { event.put("durationSeconds", it) }
        // Error codes are cut to 80 characters.
        errorCode?.let { event.put("errorCode", it.take(80)) }
        store.enqueueEvent(event)
    }

    private suspend fun flushEvents() {
        // Without a device token, events stay queued and are not sent.
        val token = store.deviceToken() ?: return
        val events = store.queuedEvents()
        if (events.length() == 0) return
        // If sending fails, nothing is removed and the queue is kept for the next flush. On
        // success, the removal count comes from the snapshot that was sent.
        runCatching { api.events(token, events) }
            .onSuccess { store.removeQueuedEvents(events.length()) }
    }

    private fun friendlyError(error: Throwable): String = when (error) {
        is SourceException -> error.message ?: "Conteúdo temporariamente indisponível."
        is ApiException -> when (error.statusCode) {
            401 -> "Sessão expirada. Atualize o player."
            403 -> when {
                // For a license refusal, the server's own text is shown as is.
                error.message.orEmpty().contains("licença", ignoreCase = true) -> error.message
                error.message.orEmpty().contains("bloqueado", ignoreCase = true) -> "Dispositivo bloqueado."
                else -> "Acesso não autorizado."
            }
            in 500..599 -> "O painel não respondeu. A lista salva continuará disponível."
            else -> error.message
        }
        is SocketTimeoutException -> "O servidor não respondeu a tempo."
        else -> "Conexão indisponível. Verifique a internet."
    }

}

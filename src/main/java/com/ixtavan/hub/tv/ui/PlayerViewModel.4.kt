package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.BuildConfig
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.LocalPlayerSnapshot
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    internal val store = InstallationStore(application)
    private val api = DeviceApi(BuildConfig.API_BASE_URL)
    internal val repository = StandalonePlayerRepository(application, store, api)
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    
    private suspend fun pollUntilActivated(
        installationId: String,
        initialCode: String,
        initialIntervalSeconds: Int,
    ) {
        var activationCode = initialCode
        var interval = initialIntervalSeconds
        var pendingRebuildId: Long? = null
        var pendingResult: Result<LocalPlayerSnapshot>? = null
        // Polls the activation status until the device is activated, blocked, removed or the scope ends.
        loop@ while (viewModelScope.isActive) {
            // The wait happens before each request, so the first poll is delayed too. The server
            // interval is clamped to 5–30 seconds: 2 becomes 5 s, 60 becomes 30 s.
            delay(interval.coerceIn(5, 30) * 1000L)
            // A failed status request retries on the next pass with the same code and interval.
            val status = runCatching { api.status(installationId, activationCode) }.getOrElse { continue }
            if (status.status == "REMOVED") {
                resetAndRegister()
                return
            }
            when (status.status) {
                "ACTIVE" -> {
                    // A stored device token is used when the status response carries none.
                    val token = status.token
                        ?: store.deviceToken()
                        ?: run {
                            _state.value = PlayerUiState.Error("Sessão não disponível. Procure o suporte.")
                            return
                        }
                    // The session is saved before provisioning; if saving fails, nothing is
                    // provisioned.
                    if (!persistIssuedDeviceSession(status, token)) {
                        _state.value = PlayerUiState.Error("Não foi possível salvar a sessão deste aparelho.")
                        return
                    }
                    enqueueEvent("ACTIVATION_COMPLETED")
                    // The outcome is only captured here and handled after the loop. Progress is
                    // reported only after a catalog rebuild has been scheduled.
                    pendingResult = runCatching {
                        repository.provisionAfterActivation(
                            installationId,
                            token,
                            onCatalogRebuildScheduled = {
                                pendingRebuildId = startCatalogRebuild()
                            },
                            onCatalogSyncProgress = { progress ->
                                pendingRebuildId?.let { updateCatalogProgress(it, progress) }
                            },
                        )
                    }
                    break@loop
                }
                "EXPIRED" -> {
                    // An expired code is replaced by registering again. Polling then uses the new
                    // code and interval.
                    val registration = runCatching { api.register(installationId) }.getOrElse {
                        _state.value = PlayerUiState.Error(friendlyError(it))
                        return
                    }
                    store.saveRegistration(registration)
                    activationCode = registration.activationCode
                    interval = registration.pollingIntervalSeconds
                    _state.value = PlayerUiState.Pending(
                        activationCode = registration.activationCode,
                        activationUrl = registration.activationUrl,
                        deviceReference = registration.deviceReference,
                    )
                }
                "BLOCKED" -> {
                    _state.value = PlayerUiState.Blocked(status.message ?: "Acesso bloqueado.")
                    return
                }
                "REMOVED" -> {
                    _state.value = PlayerUiState.Error(status.message ?: "Esta instalação não está disponível.")
                    return
                }
                else -> interval = status.pollingIntervalSeconds
            }
        }
        // Leaving the loop because the scope ended leaves no result, so the state is not changed.
        val result = pendingResult ?: return
        result
            .onSuccess {
                showSnapshot(
                    snapshot = it,
                    offline = false,
                    rebuildId = pendingRebuildId,
                )
                enqueueEvent("HOME_LOADED")
                flushEvents()
                refreshInBackground(installationId)
            }
            .onFailure {
                // Once a rebuild has started, the failure is shown against that rebuild rather
                // than as a general error.
                val rebuildId = pendingRebuildId
                if (rebuildId != null) showCatalogSyncFailure(rebuildId, it)
                else _state.value = PlayerUiState.Error(friendlyError(it))
            }
    }
}

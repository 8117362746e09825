package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.DeviceAuthorizationGate
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceSessionManager
import com.ixtavan.hub.tv.data.DeviceSessionStatus
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var store: InstallationStore
    private lateinit var authorizationGate: DeviceAuthorizationGate
    private lateinit var api: DeviceApi
    lateinit var deviceSessionManager: DeviceSessionManager
    lateinit var repository: StandalonePlayerRepository
    lateinit var liveHealth: LiveChannelHealthCoordinator
    private lateinit var _state: MutableStateFlow<PlayerUiState>
    lateinit var _catalog: MutableStateFlow<CatalogUiState>
    @Volatile private var resettingPlayer = false
    val catalogRebuildSession = CatalogRebuildSessionCoordinator()
    private var signOutJob: Job? = null
    private fun startRevocationMonitor() {
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Waits first, so the first check runs 60 s after start.
                delay(60_000)

                if (store.authorizationDenied()) {
                    if (!store.signOutPending()) {
                        onAuthorizationFailure(ApiException(401, "Sessão indisponível."))
                    }
                    // Skips the remaining checks while access is denied. Recovery is retried only
                    // when no sign-out is pending.
                    continue
                }

                val current = _state.value
                // Polls only while playing or idle without a source, never during a reset.
                if ((current !is PlayerUiState.Active && current !is PlayerUiState.NoSource) ||
                    resettingPlayer
                ) {
                    continue
                }

                val code = store.activationCode()
                val license =
                    code?.let { c -> runCatching { api.status(store.installationId(), c) }.getOrNull() }
                when (license?.status) {
                    "EXPIRED" -> {
                        onAuthorizationFailure(ApiException(403, "Sua licença do player expirou."))
                        continue
                    }
                    "BLOCKED" -> {
                        onAuthorizationFailure(ApiException(403, "Acesso bloqueado."))
                        continue
                    }
                    "REMOVED" -> {
                        resetAndRegister()
                        continue
                    }
                }

                val session = deviceSessionManager.validToken(store.installationId())
                if (session.status == DeviceSessionStatus.DEVICE_REAUTH_REQUIRED) {
                    onAuthorizationFailure(ApiException(401, "Sessão indisponível."))
                    continue
                }
                // With no token and no reauth demand, this tick is skipped.
                val token = session.token ?: continue

                var rebuildStarted = false
                var rebuildId: Long? = null
                val result = runCatching {
                    repository.refreshControl(
                        store.installationId(),
                        token,
                        allowConfiguredFallback = true,
                        reason = "PERIODIC",
                        onCatalogRebuildRequired = {
                            if (!catalogRebuildSession.hasActive()) {
                                rebuildStarted = true
                                rebuildId = beginCatalogRebuild()
                            }
                        },
                        onCatalogSyncProgress = { progress ->
                            rebuildId?.let { updateCatalogProgress(it, progress) }
                        },
                    )
                }
                result.getOrNull()?.let { showSnapshot(it, false, rebuildId) }
                // Reports a sync failure only for a rebuild begun on this tick, not for one owned
                // elsewhere.
                if (result.isFailure && rebuildStarted) {
                    rebuildId?.let { showCatalogSyncFailure(it) }
                }
            }
        }
    }

    private var authorizationRecoveryJob: Job? = null

    @Synchronized
    fun onAuthorizationFailure(error: ApiException) {
        // Each guard drops the call while a reset, a sign-out or an earlier recovery is still
        // running. @Synchronized makes the check and the launch one atomic step, so callers on
        // different threads never start two recoveries.
        if (resettingPlayer) return
        if (signOutJob?.isActive == true) return

        if (authorizationRecoveryJob?.isActive == true) return

        // Runs on the caller's thread before the job is launched, so the UI is blocked and the
        // catalog cleared before any cleanup runs in the background.
        restrictLocalAccess()

        authorizationRecoveryJob = viewModelScope.launch(Dispatchers.IO) {
            stopActivationWork()

            repository.clearRevokedAccess(preservePendingCommands = false)

            recoverDeniedAccess()
        }
    }

    private fun restrictLocalAccess() {
        authorizationGate.deny()
        _state.value = PlayerUiState.Blocked("Verificando a autorização deste aparelho…")
        liveHealth.onCatalogCleared()
        _catalog.value = CatalogUiState()
        cancelPendingPlayback()
    }
}

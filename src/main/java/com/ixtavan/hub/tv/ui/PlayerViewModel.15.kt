package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.CatalogSynchronizationState
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceStatus
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.LocalPlayerSnapshot
import com.ixtavan.hub.tv.data.PlayerAvailability
import com.ixtavan.hub.tv.data.PlayerAvailabilityPolicy
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.data.security.AdultContentPolicy
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import com.ixtavan.hub.tv.player.RepairCoordinator
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    @Volatile private var failedCatalogRebuildId: Long? = null
    @Volatile private var resettingPlayer = false

    internal val store = InstallationStore(application)
    private val api = DeviceApi()
    internal val repository = StandalonePlayerRepository(application, api, store)
    internal val liveHealth = LiveChannelHealthCoordinator(
        application = application,
        canPublishStatus = { !store.authorizationDenied() && !resettingPlayer },
        isRebuilding = { _catalog.value.isRebuilding }
    )
    private val repairCoordinator = RepairCoordinator(
        scope = viewModelScope,
        installationId = store::installationId,
        repository = repository,
        api = api
    )

    @Volatile private var adultPolicy: AdultContentPolicy? = null

    private val _state = MutableStateFlow<PlayerUiState>(
        PlayerUiState.Loading("Conectando a este aparelho…")
    )
    internal val _catalog = MutableStateFlow(CatalogUiState())
    internal val catalogRebuildSession = CatalogRebuildSessionCoordinator()

    private suspend fun recoverActivationStatus(installationId: String, token: String, original: Throwable) {
        // A denied store or a 401/403 ends recovery here. Any other error type is wrapped as a 401
        // so the failure handler always gets an ApiException.
        if (store.authorizationDenied() || original is ApiException && original.statusCode in setOf(401, 403)) {
            onAuthorizationFailure(original as? ApiException ?: ApiException(401, "Sessão indisponível."))
            return
        }
        val activationCode = store.activationCode()
        val cached = repository.cachedSnapshot()
        // A cached snapshot under a valid offline license wins before any network call, even when
        // an activation code is stored.
        if (cached != null && repository.isOfflineLicenseValid()) {
            showSnapshot(cached, offline = true)
            return
        }
        if (activationCode == null) {
            _state.value = PlayerUiState.Error(friendlyError(original))
            return
        }
        val status = runCatching { api.status(installationId, activationCode) }
            .getOrElse {
                _state.value = PlayerUiState.Error(friendlyError(original))
                return
            }
        // REMOVED is handled before the status switch and restarts registration instead of showing
        // a state.
        if (status.status == "REMOVED") {
            resetAndRegister()
            return
        }
        when (status.status) {
            "EXPIRED" -> {
                val message = status.message ?: "Sua licença do player expirou."
                _state.value = PlayerUiState.Expired(message, status.branding?.supportContact)
            }
            "BLOCKED" -> {
                val message = status.message ?: "Acesso bloqueado."
                _state.value = PlayerUiState.Blocked(message)
            }
            "ACTIVE" -> {
                val recoveredToken = status.token ?: token
                // The token is persisted only when the server issued a new one. If saving fails,
                // provisioning is skipped so the catalog is never built on a session that was not
                // stored.
                if (status.token != null && !persistIssuedDeviceSession(status, recoveredToken)) {
                    _state.value = PlayerUiState.Error("Não foi possível salvar a sessão deste aparelho.")
                    return
                }
                // This stays null until provisioning actually starts. Progress reported earlier is
                // dropped, and an earlier failure shows a plain error instead of a catalog sync
                // failure.
                var rebuildId: Long? = null
                runCatching {
                    repository.provisionAfterActivation(
                        installationId = installationId,
                        token = recoveredToken,
                        onProvisioningStarted = { rebuildId = beginCatalogRebuild() },
                        onProgress = { progress -> rebuildId?.let { updateCatalogProgress(it, progress) } }
                    )
                }.onSuccess {
                    // Passing rebuildId lets this snapshot pass the active-rebuild check in
                    // showSnapshot.
                    showSnapshot(it, offline = false, rebuildId = rebuildId)
                    refreshInBackground(installationId)
                }.onFailure { error ->
                    rebuildId?.let { showCatalogSyncFailure(it, error) } ?: run {
                        _state.value = PlayerUiState.Error(friendlyError(error))
                    }
                }
            }
            else -> {
                val message = status.message ?: friendlyError(original)
                _state.value = PlayerUiState.Error(message)
            }
        }
    }

    private fun persistIssuedDeviceSession(status: DeviceStatus, token: String): Boolean {
        val expiresAt = status.tokenExpiresAt
        return if (expiresAt != null) {
            store.saveDeviceSession(token, expiresAt)
        } else {
            // No expiry was issued: keep the token on its own.
            store.saveDeviceToken(token)
            true
        }
    }

    internal fun showSnapshot(snapshot: LocalPlayerSnapshot, offline: Boolean, rebuildId: Long? = null) {
        // Snapshots arriving after an authorization failure or during a player reset are ignored.
        if (store.authorizationDenied() || resettingPlayer) return
        // While a catalog rebuild is running, only that rebuild's snapshot may be shown.
        val activeRebuild = catalogRebuildSession.active()
        if (activeRebuild != null && (rebuildId == null || rebuildId != activeRebuild)) return
        adultPolicy = configuredAdultContentPolicy(snapshot.provisioning.rawJson)
        val availability = PlayerAvailabilityPolicy.resolve(
            licenseActive = snapshot.provisioning.control.licenseActive,
            sourceConfigured = snapshot.provisioning.control.sourceConfigured
        )
        // Any other availability clears the catalog and health state, even when the license is
        // active.
        if (availability == PlayerAvailability.ACTIVE_WITH_SOURCE) {
            _catalog.value = _catalog.value.copy(phase = CatalogSynchronizationState.READY)
            _state.value = PlayerUiState.Active(snapshot.configuration, snapshot.home, offline)
            liveHealth.onCatalogReleasedToHome()
        } else {
            liveHealth.onCatalogCleared()
            _catalog.value = CatalogUiState()
            _state.value = PlayerUiState.NoSource(
                config = snapshot.configuration,
                message = snapshot.provisioning.control.message
                    ?: "Sua licença está ativa, mas ainda não há uma fonte de conteúdo configurada."
            )
        }
        DebugLocalPerformance.homeVisible(snapshot.stats.items)
        // Easy mode depends only on sourceConfigured, not on the resolved availability.
        if (snapshot.provisioning.control.sourceConfigured) maybeAutoStartEasyMode(snapshot.provisioning)
        // The failed-rebuild marker is cleared only when finish accepts this id as the running
        // rebuild.
        rebuildId?.let { if (catalogRebuildSession.finish(it)) failedCatalogRebuildId = null }
    }

    override fun onCleared() {
        // Repair work is cancelled before live health is released, and both happen before the
        // ViewModel scope goes away.
        repairCoordinator.cancel()
        liveHealth.release()
        super.onCleared()
    }
}

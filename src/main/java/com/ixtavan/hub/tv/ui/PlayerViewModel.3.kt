package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceSessionManager
import com.ixtavan.hub.tv.data.DeviceSessionStatus
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)

    private lateinit var store: InstallationStore

    private lateinit var api: DeviceApi

    private lateinit var repository: StandalonePlayerRepository

    private lateinit var deviceSessionManager: DeviceSessionManager

    private var startupJob: Job? = null

    private fun start() {
        // A startup that is still running is not launched twice, so repeated calls are harmless
        // while it runs.
        if (startupJob?.isActive == true) {
            return
        }
        // A pending sign-out is handled before any token is read or any network call is made.
        if (store.signOutPending()) {
            signOut()
            return
        }
        // A stored denial goes straight to the failure path without launching any work.
        if (store.authorizationDenied()) {
            onAuthorizationFailure(ApiException(401, "Sessão indisponível."))
            return
        }
        startupJob = viewModelScope.launch(Dispatchers.IO) {
            val installationId = store.installationId()
            val existingToken = store.deviceToken()
            val cachedSnapshot = repository.cachedSnapshot()
            // A cached catalog with a still-valid offline license is shown right away and refreshed later.
            if (cachedSnapshot != null && existingToken != null && repository.isOfflineLicenseValid()) {
                showSnapshot(cachedSnapshot, offline = true)
                refreshInBackground(installationId)
                return@launch
            }

            _state.value = PlayerUiState.Loading
            if (existingToken == null) {
                registerAndPoll(installationId)
            } else {
                val deviceSession = deviceSessionManager.validToken(installationId)
                if (deviceSession.status == DeviceSessionStatus.DEVICE_REAUTH_REQUIRED) {
                    onAuthorizationFailure(ApiException(401, "Sessão indisponível."))
                    return@launch
                }
                // The session check may return no new token; the stored token is used then.
                val activeToken = deviceSession.token ?: existingToken
                // This stays null unless the rebuild callback fires, so progress and sync-failure
                // UI only appear for a rebuild that actually started.
                var catalogRebuildId: Long? = null
                runCatching {
                    repository.provisionAfterActivation(
                        installationId = installationId,
                        deviceToken = activeToken,
                        onCatalogRebuildStarted = {
                            catalogRebuildId = beginCatalogRebuild()
                        },
                        onCatalogRebuildProgress = { progress ->
                            catalogRebuildId?.let { updateCatalogProgress(it, progress) }
                        },
                    )
                }.onSuccess { snapshot ->
                    showSnapshot(snapshot, offline = false, rebuildId = catalogRebuildId)
                    // The event is queued before the flush so that the flush includes it.
                    enqueueEvent("HOME_LOADED")
                    flushEvents()
                    refreshInBackground(installationId)
                }.onFailure { error ->
                    catalogRebuildId?.let { showCatalogSyncFailure(it, error) }
                    recoverActivationStatus(installationId, activeToken, error)
                }
            }
        }
    }

    private suspend fun registerAndPoll(installationId: String) {
        val registration = runCatching {
            api.register(installationId)
        }.getOrElse { error ->
            _state.value = PlayerUiState.Error(friendlyError(error))
            // A failed registration shows an error and ends here, so polling never starts.
            return
        }
        // The registration is stored before polling starts.
        store.saveRegistration(registration)
        enqueueEvent("ACTIVATION_STARTED")
        _state.value = PlayerUiState.Pending(
            code = registration.activationCode,
            qrUrl = registration.activationUrl,
            reference = registration.deviceReference,
        )
        pollUntilActivated(
            installationId = installationId,
            initialCode = registration.activationCode,
            initialIntervalSeconds = registration.pollingIntervalSeconds,
        )
    }
}

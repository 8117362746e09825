package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceAuthorizationGate
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.player.RepairCoordinator
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var startupJob: Job? = null
    private var backgroundRefreshJob: Job? = null
    private var manualRefreshJob: Job? = null
    private var contentJob: Job? = null
    private var categoryJob: Job? = null
    private var playbackJob: Job? = null
    private var sourceRecoveryJob: Job? = null
    private var channelSwitchJob: Job? = null
    private var interruptedPlaybackResumeJob: Job? = null
    private var interruptedPlaybackCheckpointJob: Job? = null

    private val store = InstallationStore(application)
    private val authorizationGate = DeviceAuthorizationGate()
    private val api = DeviceApi()
    private val repository = StandalonePlayerRepository(application, store)
    private val repairCoordinator = RepairCoordinator(
        scope = viewModelScope,
        extendForegroundWork = { sourceRecoveryActive = it },
        rebuild = { deviceToken, installationId, cancellation -> repository.repairAfterPlaybackError(deviceToken, installationId, cancellation) },
        recover = {
            sourceRecoveryActive = true
            try {
                // A false result becomes an IOException so the coordinator treats it as a failed
                // recovery; the finally clears the flag on both paths.
                if (!repository.recoverActivePlaybackUrl()) throw IOException("No refreshed playback URL was available.")
            } finally {
                sourceRecoveryActive = false
            }
        },
        begin = ::beginRecoveryAuthorization,
        activeDeviceToken = { deviceToken }
    )
    private var backstageGeneration = 0L
    private var sourceRecoveryActive = false
    private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Activation())
    private val catalogRebuildSession = CatalogRebuildSessionCoordinator(
        nextGeneration = {
            backstageGeneration += 1
            backstageGeneration
        },
        retireOnReplace = { false },
    )

    private suspend fun stopActivationWork() {
        // Jobs other than the caller's are stopped, so this can run inside one of the listed jobs
        // without cancelling or joining itself.
        val currentJob = currentCoroutineContext()[Job]
        val jobs = listOfNotNull(
            startupJob, backgroundRefreshJob, manualRefreshJob, contentJob, categoryJob,
            playbackJob, sourceRecoveryJob, channelSwitchJob,
            interruptedPlaybackResumeJob, interruptedPlaybackCheckpointJob
        ).filterNot { it === currentJob }
        // Every job is cancelled before any is joined, so they wind down together rather than one
        // after another.
        jobs.forEach { it.cancel() }
        jobs.forEach { it.join() }
        // The repair coordinator is stopped and awaited only after the jobs have finished.
        repairCoordinator.cancel()
        repairCoordinator.awaitCompletion()
        catalogRebuildSession.active()?.let(catalogRebuildSession::finish)
    }

    private suspend fun recoverDeniedAccess() {
        val installationId = store.installationId()
        val activationCode = store.activationCode() ?: run {
            _state.value = PlayerUiState.Error("Não foi possível recuperar a ativação. Tente novamente.")
            return
        }
        val status = try {
            api.status(installationId, activationCode)
        } catch (error: Exception) {
            // Cancellation is rethrown rather than shown as a verification error.
            if (error is CancellationException) throw error
            // Only DEVICE_NOT_FOUND discards the installation and registers again; any other
            // failure leaves stored data as it is.
            if ((error as? ApiException)?.errorCode == "DEVICE_NOT_FOUND") {
                resetAndRegister()
            } else {
                _state.value = PlayerUiState.Error("Não foi possível verificar a ativação. Verifique a internet e tente novamente.")
            }
            return
        }
        when (status.status) {
            "ACTIVE" -> {
                // An ACTIVE device with an inactive license is still blocked.
                if (!status.licenseActive) {
                    _state.value = PlayerUiState.Blocked("Sua licença não está ativa.")
                    return
                }
                // A token in the status response takes precedence over the stored one.
                val token = status.token ?: store.deviceToken()
                if (token == null) {
                    _state.value = PlayerUiState.Error("Sessão indisponível. Entre em contato com o responsável.")
                    return
                }
                // Only a newly issued token is persisted; a token read from the store is reused
                // unchanged.
                if (status.token != null && !persistIssuedDeviceSession(status, token)) {
                    _state.value = PlayerUiState.Error("Não foi possível salvar a sessão deste aparelho.")
                    return
                }
                // The gate generation is captured before provisioning and passed to authorize once
                // provisioning succeeds.
                val generation = authorizationGate.snapshot()
                try {
                    val snapshot = repository.provisionAfterActivation(installationId, token)
                    authorizationGate.authorize(generation)
                    showSnapshot(snapshot, false)
                    refreshInBackground(installationId)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    _state.value = PlayerUiState.Error("Não foi possível autorizar este aparelho. Tente novamente ou entre em contato com o responsável.")
                }
            }
            "EXPIRED" -> _state.value = PlayerUiState.Expired(status.message ?: "Sua licença expirou.", status.branding?.supportContact)
            "BLOCKED" -> _state.value = PlayerUiState.Blocked(status.message ?: "Acesso bloqueado.")
            "REMOVED" -> resetAndRegister()
            else -> resetAndRegister()
        }
    }

}

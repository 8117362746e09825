package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceSessionManager
import com.ixtavan.hub.tv.data.InstallationStore
import com.ixtavan.hub.tv.data.StandalonePlayerRepository
import com.ixtavan.hub.tv.player.LiveChannelHealthCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
  private val store = InstallationStore(application)
  private val api = DeviceApi(store)
  private val deviceSessionManager = DeviceSessionManager(store, api)
  private val repository = StandalonePlayerRepository(api, store, deviceSessionManager)
  private val liveHealth = LiveChannelHealthCoordinator(
    scope = viewModelScope,
    reportFault = { channelId, reason, failureScope ->
      repository.reportChannelFault(
        channelId = channelId,
        faultCode = reason.name,
        faultScope = when (failureScope) {
          PlayerFailureScope.CATALOG -> "CATALOG"
          PlayerFailureScope.CHANNEL -> "CHANNEL"
        }
      )
    }
  )

  private val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
  private val _catalog = MutableStateFlow(CatalogUiState())
  private val _appUpdate = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
  val appUpdate: StateFlow<AppUpdateUiState> = _appUpdate
  private var startupJob: Job? = null
  private var manualRefreshJob: Job? = null
  private var backgroundRefreshJob: Job? = null
  private var signOutJob: Job? = null
  private var authorizationRecoveryJob: Job? = null
  private var appUpdateJob: Job? = null

  @Volatile private var resettingPlayer = false

  fun signOut() {
    // Skips while a reset is running or a sign-out is already in flight, so repeated taps start
    // only one sign-out.
    if (resettingPlayer || signOutJob?.isActive == true) return
    // Pending sign-out is recorded and local access closed before any network call, so access
    // stays closed even if logout fails.
    store.markSignOutPending()
    restrictLocalAccess()
    signOutJob = viewModelScope.launch(Dispatchers.IO) {
      // Waits for authorization recovery to finish so it cannot run alongside the clearing below.
      authorizationRecoveryJob?.cancelAndJoin()
      stopActivationWork()
      repository.clearRevokedAccess()
      val installationId = store.installationId()
      val token = store.deviceToken()
      if (token == null) {
        _state.value = PlayerUiState.Error(
          "Sessão indisponível para desvincular. Entre em contato com o responsável."
        )
        return@launch
      }
      runCatching { api.logout(installationId, token) }
        .onSuccess {
          // Local data is cleared only after the server accepts the logout. On failure it is kept
          // and access stays restricted.
          resetAndRegister()
        }
        .onFailure {
          _state.value = PlayerUiState.Error(
            "Não foi possível concluir a saída. O acesso local foi fechado. " +
              "Verifique a internet e tente novamente."
          )
        }
    }
  }

  private suspend fun resetAndRegister() {
    if (resettingPlayer) return
    // Blocks signOut during the reset. The flag drops once startupJob is launched, not when
    // registration ends.
    resettingPlayer = true
    try {
      restrictLocalAccess()
      stopActivationWork()
      _state.value = PlayerUiState.Loading
      liveHealth.onCatalogCleared()
      _catalog.value = CatalogUiState()
      repository.clearRevokedAccess()
      store.clearForSignOut()
      // The installation id is read after clearForSignOut, so registration uses whatever id the
      // cleared store holds.
      startupJob = viewModelScope.launch(Dispatchers.IO) {
        registerAndPoll(store.installationId())
      }
    } finally {
      resettingPlayer = false
    }
  }

  fun refresh() {
    // A second manual refresh is ignored while one runs.
    if (manualRefreshJob?.isActive == true) return
    val rebuildId = beginCatalogRebuild()
    val previous = backgroundRefreshJob
    // The background job is only cancelled here. It is passed to refreshCatalog along with the
    // rebuild id.
    previous?.cancel()
    val token = store.deviceToken()
    if (token == null) {
      // The rebuild has already begun, so the failure is reported under the same rebuildId.
      showCatalogSyncFailure(rebuildId)
      return
    }
    val installationId = store.installationId()
    manualRefreshJob =
      viewModelScope.launch(Dispatchers.IO) {
        refreshCatalog(previous, this@PlayerViewModel, rebuildId, installationId, token)
      }
  }

  fun checkAppUpdate() {
    if (appUpdateJob?.isActive == true) return
    _appUpdate.value = AppUpdateUiState.Checking
    appUpdateJob = viewModelScope.launch(Dispatchers.IO) {
      val session = deviceSessionManager.validToken(store.installationId())
      // Falls back to the stored token when the session yields none.
      val token = session.token ?: store.deviceToken()
      if (token == null) {
        _appUpdate.value = AppUpdateUiState.Failed(
          "Não foi possível verificar a atualização. Tente novamente mais tarde."
        )
        return@launch
      }
      runCatching { api.appUpdate(token) }
        .onSuccess { release ->
          // Releases with version code up to 10 count as current.
          _appUpdate.value = if (release.versionCode > 10) {
            AppUpdateUiState.Available(release)
          } else {
            AppUpdateUiState.Latest
          }
        }
        .onFailure { throwable ->
          _appUpdate.value =
            if (
              throwable is ApiException &&
              throwable.errorCode == "UPDATE_NOT_CONFIGURED"
            ) {
              AppUpdateUiState.Latest
            } else {
              AppUpdateUiState.Failed(
                "Não foi possível verificar a atualização. Tente novamente mais tarde."
              )
            }
        }
    }
  }

}

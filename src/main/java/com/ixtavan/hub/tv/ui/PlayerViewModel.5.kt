package com.ixtavan.hub.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixtavan.hub.tv.data.ApiException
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
    internal val store = InstallationStore(application)
    internal val deviceSessionManager = DeviceSessionManager(store)
    internal val repository = StandalonePlayerRepository(
        context = application,
        store = store,
        deviceSessionManager = deviceSessionManager,
    )
    internal val _catalog = MutableStateFlow(CatalogUiState())
    private val catalogRebuildSession = CatalogRebuildSessionCoordinator(_catalog)

    private var backgroundRefreshJob: Job? = null

    private fun refreshInBackground(installationId: String) {
        // A new refresh supersedes any running one, so at most one job is active.
        backgroundRefreshJob?.cancel()
        backgroundRefreshJob = viewModelScope.launch(Dispatchers.IO) {
            // An active rebuild session owns catalog updates; a second refresh would compete with
            // it.
            if (catalogRebuildSession.hasActive()) {
                return@launch
            }
            val deviceSession = deviceSessionManager.validToken(installationId)
            if (deviceSession.status == DeviceSessionStatus.DEVICE_REAUTH_REQUIRED) {
                onAuthorizationFailure(ApiException(401, "Sessão indisponível."))
                return@launch
            }
            // A missing token without reauth ends the job silently.
            val token = deviceSession.token ?: return@launch
            var rebuildStarted = false
            // Stays null until the rebuild-started callback runs, so progress reported before that
            // is dropped.
            var rebuildId: Long? = null
            val remote = runCatching {
                repository.refreshControl(
                    installationId = installationId,
                    token = token,
                    refreshImagePack = true,
                    reason = "STARTUP",
                    onCatalogSyncProgress = { progress ->
                        rebuildId?.let { id ->
                            updateCatalogProgress(id, progress)
                        }
                    },
                    onCatalogRebuildStarted = { _ ->
                        // Abre uma sessão de rebuild apenas se nenhuma estiver ativa.
                        if (!catalogRebuildSession.hasActive()) {
                            rebuildStarted = true
                            rebuildId = beginCatalogRebuild()
                        }
                    },
                )
            }.getOrNull()
            // Denial recorded during the refresh ends the job without showing data or flushing
            // events.
            if (store.authorizationDenied()) return@launch
            // Fail-closed: se o rebuild começou mas o refresh falhou, entregue failure
            // terminal ao renderer.
            if (remote == null && rebuildStarted) {
                rebuildId?.let { showCatalogSyncFailure(it) }
                return@launch
            }
            if (remote != null) {
                showSnapshot(remote, false, rebuildId = rebuildId)
            }
            // A rebuild already delivered its snapshot tagged with its id, so the source sync is
            // skipped and events stay queued until a later flush.
            if (rebuildId != null) return@launch
            val provisioning = repository.activeProvisioning()
            // No active provisioning means no source sync.
            val sourceRefreshDue = provisioning?.let { active ->
                store.shouldRefreshCatalog(active.player.catalogRefreshSeconds)
            } ?: false
            if (sourceRefreshDue) {
                _catalog.value = _catalog.value.copy(message = "Atualizando conteúdo…")
                enqueueEvent("SOURCE_SYNC_STARTED")
                val source = runCatching { repository.synchronizeIfDue(force = true) }
                source.onSuccess { snapshot ->
                    showSnapshot(snapshot, offline = remote == null)
                    enqueueEvent("SOURCE_SYNC_COMPLETED")
                }.onFailure { throwable ->
                    enqueueEvent("SOURCE_SYNC_FAILED", failureType = throwable::class.java.simpleName)
                    repository.cachedSnapshot()?.let { cached -> showSnapshot(cached, offline = true) }
                }
                // Cleared only if still the placeholder, so a message set by showSnapshot
                // survives.
                if (_catalog.value.message == "Atualizando conteúdo…") {
                    _catalog.value = _catalog.value.copy(message = null)
                }
            }
            flushEvents()
        }
    }

}

package com.ixtavan.hub.tv.data

import android.content.Context
import android.util.Log
import com.ixtavan.hub.tv.BuildConfig
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StandalonePlayerRepository(
    private val context: Context,
) {
    private val installationStore = InstallationStore(context)
    private val catalogStore = LocalCatalogStore(context)
    private val sourceClient = DirectSourceClient(context)
    private val synchronizationMutex = Mutex()

    internal suspend fun refreshCurrentCatalog(
        installationId: String,
        token: String,
        onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit = {},
        onCatalogProgress: (CatalogSyncProgress) -> Unit = {},
    ): LocalPlayerSnapshot {
        // Captured before refreshControl so the versions can be compared with the refreshed ones.
        val previous = activeProvisioning()
        val control = refreshControl(
            installationId,
            token,
            true,
            "PERIODIC",
            onCatalogRebuildStarted = onCatalogRebuildStarted,
            onCatalogProgress = onCatalogProgress,
        )
        // Source and configuration unchanged: force a catalog sync on the current setup.
        if (previous != null && control?.provisioning?.control?.sourceVersion == previous.control.sourceVersion && control?.provisioning?.control?.configurationVersion == previous.control.configurationVersion) {
            // The refreshControl result is dropped here and a forced sync runs instead. That call
            // takes the mutex itself, so this method must not hold it.
            return synchronizeIfDue(true)
        }
        // Fall back to the stored provisioning when refreshControl returns null, and fail only if
        // neither exists.
        return control ?: activeProvisioning()?.let { snapshot(it) }
            ?: throw SourceException("Configuração da fonte indisponível.")
    }

    suspend fun synchronizeIfDue(
        force: Boolean = false,
    ): LocalPlayerSnapshot = synchronizationMutex.withLock {
        val provisioning = activeProvisioning()
            ?: throw SourceException("O player ainda não recebeu sua configuração.")
        if (!provisioning.control.sourceConfigured) {
            throw SourceException("Nenhuma fonte de conteúdo configurada.")
        }
        // Sync when forced, when the refresh interval has elapsed, or when no catalog is stored
        // yet.
        if (force || installationStore.shouldRefreshCatalog(provisioning.player.catalogRefreshSeconds) || !catalogStore.hasCatalog()) {
            if (BuildConfig.DEBUG) {
                val storageUsageBytes = catalogStore.storageUsageBytes()
                Log.i("IxtaVanStorageSafety", "catalog_sync_start force=$force bytes=$storageUsageBytes")
            }
            try {
                sourceClient.synchronize(provisioning)
                // Only reached after synchronize returns normally.
                installationStore.markCatalogSynchronized()
                if (BuildConfig.DEBUG) {
                    val storageUsageBytes = catalogStore.storageUsageBytes()
                    Log.i("IxtaVanStorageSafety", "catalog_sync_success bytes=$storageUsageBytes")
                }
                return@withLock snapshot(provisioning)
            } catch (cause: Throwable) {
                installationStore.markCatalogSyncFailed()
                if (BuildConfig.DEBUG) {
                    val storageUsageBytes = catalogStore.storageUsageBytes()
                    Log.w("IxtaVanStorageSafety", "catalog_sync_stopped type=${cause::class.java.simpleName} bytes=$storageUsageBytes")
                }
                throw cause
            }
        }
        snapshot(provisioning)
    }
}

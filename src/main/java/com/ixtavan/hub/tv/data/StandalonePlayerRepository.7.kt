package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.diagnostics.ControlPlaneDiagnostics
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 7 of 10 of the StandalonePlayerRepository class. This part holds the
// provisioning refresh under a mutex, and the category listing for the current player section.
// Members used here, declared in other parts of the class:
//   fun activeProvisioning(): ProvisioningPackage?
//   private fun snapshot(provisioning: ProvisioningPackage): LocalPlayerSnapshot
//   private suspend fun installValidated(provisioning: ProvisioningPackage, reason: CatalogRebuildReason, onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit, onFailed: () -> Unit, onCatalogProgress: (CatalogSyncProgress) -> Unit, force: Boolean)
class StandalonePlayerRepository(
    private val api: DeviceApi,
    private val installationStore: InstallationStore,
    private val catalogStore: LocalCatalogStore,
) {
    private var latestProvisioningResponse: ProvisioningPackage? = null
    private val provisioningRefreshMutex = Mutex()

    private suspend fun refreshProvisioningSingleFlight(
        installationId: String,
        token: String,
        observed: ProvisioningPackage,
        control: DeviceControlStatus? = null,
        reason: String,
        lastErrorCode: String? = null,
        forceAuthorizationRefresh: Boolean = false,
        onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit = {},
        onCatalogProgress: (CatalogSyncProgress) -> Unit = {},
    ): LocalPlayerSnapshot {
        // The mutex lets only one refresh run at a time, so callers arriving together wait here
        // and do not each call the API.
        return provisioningRefreshMutex.withLock {
            // This re-reads the active package inside the lock, because an earlier holder may
            // already have installed a newer one. It falls back to observed when none is active.
            val current = activeProvisioning() ?: observed
            if (!SourceAuthorizationRefreshPolicy.shouldRequestProvisioning(
                    observed = observed,
                    current = current,
                    control = control,
                    forceAuthorizationRefresh = forceAuthorizationRefresh,
                )
            ) {
                return@withLock snapshot(current)
            }
            // A saved response is reused only if it needs no refresh itself, has a different
            // source token, and every version is at least the control's value, or the current
            // one's when control is null.
            val newerSavedToken = latestProvisioningResponse?.takeIf { saved ->
                !SourceAuthorizationRefreshPolicy.requiresRefresh(saved) &&
                    saved.sourceToken != current.sourceToken &&
                    saved.control.configurationVersion >= (control?.configurationVersion ?: current.control.configurationVersion) &&
                    saved.control.sourceVersion >= (control?.sourceVersion ?: current.control.sourceVersion) &&
                    saved.control.brandingVersion >= (control?.brandingVersion ?: current.control.brandingVersion)
            }
            val nextProvisioning = if (newerSavedToken != null) {
                newerSavedToken
            } else {
                val mergedPackage = api.provisioning(
                    installationId = installationId,
                    token = token,
                    currentPackage = current,
                    requestedBy = reason,
                    errorCode = lastErrorCode,
                )
                // The API result is kept so the next waiter can reuse it through the check above.
                latestProvisioningResponse = mergedPackage
                mergedPackage
            }
            ControlPlaneDiagnostics.provisioningReceived(
                repaired = ControlRefreshPolicy.sourceOperationallyChanged(current.source, nextProvisioning.source),
            )
            val rebuild = CatalogRebuildPolicy.automatic(current, nextProvisioning)
            installValidated(
                provisioning = nextProvisioning,
                reason = rebuild,
                onCatalogRebuildStarted = onCatalogRebuildStarted,
                onCatalogProgress = onCatalogProgress,
            )
            // The active package is preferred after installing, and nextProvisioning is used only
            // when nothing is active.
            snapshot(activeProvisioning() ?: nextProvisioning)
        }
    }

    private fun <T> authorizedCatalog(read: () -> T): T {
        // The store's denial flag is checked first, so a denied device throws before read runs.
        if (installationStore.authorizationDenied()) {
            throw SourceException("Acesso indisponível. Verifique a ativação deste aparelho.")
        }
        return read()
    }

    fun categories(section: PlayerSection, page: Int): CategoryPage {
        val denied = authorizedCatalog {
            catalogStore.categories(
                section = section,
                page = page,
                recommendedIds = activeProvisioning()?.player?.recommendedItemIds.orEmpty(),
            )
        }
        return denied
    }

}

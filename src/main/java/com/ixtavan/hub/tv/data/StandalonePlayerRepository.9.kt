package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.diagnostics.CatalogSyncStage
import com.ixtavan.hub.tv.diagnostics.CatalogSyncTrace
import com.ixtavan.hub.tv.diagnostics.ControlPlaneDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StandalonePlayerRepository(
    private val installationStore: InstallationStore,
    private val catalogStore: LocalCatalogStore,
    private val sourceClient: DirectSourceClient
) {
    /**
     * Serializes installs so one package's staging and promotion cannot interleave with another's.
     */
    private val synchronizationMutex = Mutex()

    // Installs a provisioning package on the IO dispatcher under the synchronization mutex.
    // A requested rebuild is delegated to rebuildCatalog; otherwise the package is staged,
    // validated and synchronized, and the staged package is discarded on any failure.
    private suspend fun installValidated(packageValue: ProvisioningPackage, requestedRebuild: CatalogRebuildReason? = null, onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit = {}, onCatalogSyncStarted: () -> Unit = {}, onCatalogProgress: (CatalogSyncProgress) -> Unit = {}, preserveChannelHealth: Boolean = false) {
        withContext(Dispatchers.IO) {
            synchronizationMutex.withLock {
                val trace = CatalogSyncTrace(packageValue.source?.type ?: "UNKNOWN", "complete")
                trace.stage(CatalogSyncStage.PROVISIONING_RECEIVED)
                if (requestedRebuild != null) {
                    // The rebuild path does no staging here, so the discard handler below does not
                    // cover it.
                    rebuildCatalog(packageValue, requestedRebuild, trace, onCatalogRebuildStarted, onCatalogProgress, preserveChannelHealth)
                } else {
                    installationStore.stageProvisioning(packageValue.rawJson)
                    try {
                        // In this branch the catalog and account expiry are cleared and the
                        // package is promoted without validating the source.
                        if (PlayerAvailabilityPolicy.shouldClearProvisionedSource(packageValue.control.licenseActive, packageValue.control.sourceConfigured)) {
                            catalogStore.clearAll()
                            installationStore.saveProviderAccountExpiresAt(null)
                            installationStore.promoteStagedProvisioning()
                            installationStore.markControlChecked()
                        } else {
                            val sourceConfig = try {
                                val validated = sourceClient.validate(packageValue, trace)
                                ControlPlaneDiagnostics.sourceValidation(true)
                                validated
                            } catch (error: Throwable) {
                                // The failure is recorded by class name only, then rethrown so the
                                // outer handler discards the staged package.
                                ControlPlaneDiagnostics.sourceValidation(false, error.javaClass.simpleName)
                                throw error
                            }
                            val stats = catalogStore.stats()
                            // A sync runs only when no catalog exists or its stored source version
                            // differs from the package's; otherwise the existing catalog is kept
                            // and onCatalogSyncStarted is never called.
                            if (!catalogStore.hasCatalog() || stats.sourceVersion != packageValue.control.sourceVersion) {
                                onCatalogSyncStarted()
                                sourceClient.synchronize(packageValue, sourceConfig, trace, onCatalogProgress)
                                installationStore.markCatalogSynchronized()
                            }
                            // Promotion happens only after validation and any needed sync have
                            // succeeded.
                            installationStore.promoteStagedProvisioning()
                            catalogStore.backfillBoundReconciliationIdentity(packageValue.source?.type, packageValue.source?.sourceIdentityFingerprint)
                            ControlPlaneDiagnostics.provisioningPromoted(packageValue.control.sourceVersion)
                            installationStore.markControlChecked()
                            // Stats are read again because the earlier snapshot predates the sync.
                            val statsAfter = catalogStore.stats()
                            trace.stage(CatalogSyncStage.HOME_MINIMUM_READY, statsAfter.categories, statsAfter.items)
                        }
                    } catch (error: Throwable) {
                        // Any failure in validation, sync or promotion drops the staged package
                        // and is rethrown to the caller.
                        installationStore.discardStagedProvisioning()
                        throw error
                    }
                }
            }
        }
    }
}

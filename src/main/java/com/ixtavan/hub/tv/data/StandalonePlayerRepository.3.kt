package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.diagnostics.ControlPlaneDiagnostics
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StandalonePlayerRepository(
    private val api: DeviceApi,
) {
    private val provisioningRefreshMutex = Mutex()
    private var latestProvisioningResponse: ProvisioningPackage? = null

    // Under the provisioning lock: requests a fresh provisioning package, checks it against the
    // expected source, rebuilds the catalog and returns a snapshot.
    @Throws(DeepRepairSourceChangedException::class)
    internal suspend fun forceSourceRefresh(
        installationId: String,
        token: String,
        onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit = {},
        onCatalogProgress: (CatalogSyncProgress) -> Unit = {},
        preserveChannelHealth: Boolean = false,
        expectedSource: ProvisionedSource? = null,
    ): LocalPlayerSnapshot {
        return provisioningRefreshMutex.withLock {
            val previous = activeProvisioning()
            val pp = api.provisioning(
                installationId,
                token,
                previous,
                "FORCE_SOURCE_REFRESH",
            )
            // Recorded before the source check, so the response is kept even when the refresh is
            // rejected below.
            latestProvisioningResponse = pp
            // A null expected source accepts any package; a null expected fingerprint skips only
            // the fingerprint match, and an operational change still rejects.
            val stillExpectedSource = expectedSource == null ||
                ((expectedSource.sourceIdentityFingerprint == null ||
                    pp.source?.sourceIdentityFingerprint == expectedSource.sourceIdentityFingerprint) &&
                    !ControlRefreshPolicy.sourceOperationallyChanged(expectedSource, pp.source))
            // Thrown before diagnostics and installation, so a rejected package is never
            // installed.
            if (!stillExpectedSource) throw DeepRepairSourceChangedException()
            ControlPlaneDiagnostics.provisioningReceived(
                ControlRefreshPolicy.sourceOperationallyChanged(previous?.source, pp.source)
            )
            installValidated(
                pp = pp,
                reason = CatalogRebuildReason.FORCE_SOURCE_REFRESH,
                onCatalogRebuildStarted = onCatalogRebuildStarted,
                onCatalogProgress = onCatalogProgress,
                preserveChannelHealth = preserveChannelHealth,
            )
            // Falls back to the received package if nothing is active after installation.
            snapshot(activeProvisioning() ?: pp)
        }
    }
}

package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.diagnostics.ControlPlaneDiagnostics

class StandalonePlayerRepository(
    private val api: DeviceApi,
    private val installationStore: InstallationStore,
) {
    // Checks the device control status and either merges it into the active provisioning
    // or triggers a full provisioning refresh.
    internal suspend fun refreshControl(
        installationId: String,
        token: String,
        force: Boolean,
        reason: String? = null,
        lastErrorCode: String? = null,
        onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit = {},
        onCatalogProgress: (CatalogSyncProgress) -> Unit = {},
    ): LocalPlayerSnapshot {
        val current = activeProvisioning()
        if (current == null) {
            // With no active provisioning there is nothing to merge into, so a full provisioning
            // runs and its catalog sync is reported as SOURCE_CHANGED.
            return provisionAfterActivation(
                installationId = installationId,
                token = token,
                onCatalogSyncStarted = { onCatalogRebuildStarted(CatalogRebuildReason.SOURCE_CHANGED) },
                onCatalogProgress = onCatalogProgress,
            )
        }
        // Unless forced, the network check is skipped and the cached snapshot returned until the
        // interval set by controlCheckSeconds has elapsed.
        if (!force && !installationStore.shouldCheckControl(current.player.controlCheckSeconds)) return cachedSnapshot()
        val control = api.controlStatus(installationId, token, current, reason, lastErrorCode)
        ControlPlaneDiagnostics.control(current.control.sourceVersion, control.sourceVersion, control.requiresProvisioning)
        // The check is marked before the status test, so a rejected licence still restarts the
        // check interval.
        installationStore.markControlChecked()
        // Only ACTIVE and EXPIRING let the player continue; any other status throws.
        if (control.status != "ACTIVE" && control.status != "EXPIRING") {
            throw SourceException(control.message ?: "A licença do player não está ativa.")
        }
        // A local authorization refresh policy can force reprovisioning even when the server does
        // not ask for it.
        if (control.requiresProvisioning || SourceAuthorizationRefreshPolicy.requiresRefresh(current)) {
            return refreshProvisioningSingleFlight(
                installationId = installationId,
                token = token,
                current = current,
                control = control,
                reason = reason,
                lastErrorCode = lastErrorCode,
                onCatalogRebuildStarted = onCatalogRebuildStarted,
                onCatalogProgress = onCatalogProgress,
            )
        }
        val merged = api.mergeControl(current, control)
        installationStore.updateActiveProvisioning(merged.rawJson)
        return snapshot(merged)
    }

}

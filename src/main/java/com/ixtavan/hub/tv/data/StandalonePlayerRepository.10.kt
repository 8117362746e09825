package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.diagnostics.CatalogSyncStage
import com.ixtavan.hub.tv.diagnostics.CatalogSyncTrace
import com.ixtavan.hub.tv.diagnostics.ControlPlaneDiagnostics
import java.time.Instant

class StandalonePlayerRepository(
    private val installationStore: InstallationStore,
    private val catalogStore: LocalCatalogStore,
    private val sourceClient: DirectSourceClient
) {
    private suspend fun rebuildCatalog(
        packageValue: ProvisioningPackage,
        reason: CatalogRebuildReason,
        trace: CatalogSyncTrace,
        onCatalogRebuildStarted: (CatalogRebuildReason) -> Unit,
        onCatalogProgress: (CatalogSyncProgress) -> Unit,
        preserveChannelHealth: Boolean
    ) {
        installationStore.stageProvisioning(packageValue.rawJson)
        onCatalogRebuildStarted(reason)
        ControlPlaneDiagnostics.catalogRebuildStarted(reason)
        // When this policy returns true, nothing below runs: no validation, no sync, no promotion
        // and no discard.
        if (PlayerAvailabilityPolicy.shouldClearProvisionedSource(
                licenseActive = packageValue.control.licenseActive,
                sourceConfigured = packageValue.control.sourceConfigured
            )
        ) {
            return
        }
        // Any failure from validation onwards discards the staged provisioning.
        runCatching {
            // The inner catch only records the validation outcome and the exception's class name,
            // then rethrows, so the outer handler still discards the staged provisioning and the
            // caller gets the original exception.
            val validatedSource = runCatching {
                sourceClient.validate(packageValue, trace).also {
                    ControlPlaneDiagnostics.sourceValidation(success = true)
                }
            }.onFailure { error ->
                ControlPlaneDiagnostics.sourceValidation(success = false, errorType = error.javaClass.simpleName)
            }.getOrThrow()
            sourceClient.synchronize(
                packageValue,
                validatedSource,
                trace,
                onCatalogProgress,
                preserveChannelHealth
            )
            // Watch-state and series-cursor bindings are invalidated only when the source itself
            // changed, and before the new provisioning is promoted.
            if (reason == CatalogRebuildReason.SOURCE_CHANGED) {
                catalogStore.invalidateWatchStateBindings()
                catalogStore.invalidateSeriesCursorBindings()
            }
            // Promotion happens only after validation and synchronization have both returned.
            installationStore.promoteStagedProvisioning(true)
            catalogStore.backfillBoundReconciliationIdentity(
                packageValue.source?.type,
                packageValue.source?.sourceIdentityFingerprint
            )
            ControlPlaneDiagnostics.provisioningPromoted(packageValue.control.sourceVersion)
            installationStore.markCatalogSynchronized()
            installationStore.markControlChecked()
            val stats = catalogStore.stats()
            trace.stage(CatalogSyncStage.HOME_MINIMUM_READY, stats.categories, stats.items)
        }.onFailure {
            // Runs for any exception in the block above, including ones thrown after promotion;
            // the sync is marked failed before the staged copy is dropped, and the exception is
            // rethrown.
            installationStore.markCatalogSyncFailed()
            installationStore.discardStagedProvisioning()
        }.getOrThrow()
    }

    private fun snapshot(provisioning: ProvisioningPackage): LocalPlayerSnapshot {
        val stats = catalogStore.stats()
        // A negative sync time is clamped to 0, so -5 yields "1970-01-01T00:00:00Z". The stored
        // provider expiry takes precedence over the package value.
        val configuration = DeviceConfiguration(
            licenseActive = provisioning.control.licenseActive,
            sourceConfigured = provisioning.control.sourceConfigured,
            deviceReference = provisioning.control.deviceReference,
            configurationVersion = provisioning.control.configurationVersion,
            sourceVersion = provisioning.control.sourceVersion,
            brandingVersion = provisioning.control.brandingVersion,
            lastSynchronizedAt = Instant.ofEpochMilli(stats.synchronizedAt.coerceAtLeast(0))
                .toString(),
            providerAccountExpiresAt =
                installationStore.providerAccountExpiresAt()
                    ?: provisioning.control.providerAccountExpiresAt,
            license = provisioning.control.license,
            branding = provisioning.branding,
            player = PlayerSettings(
                completedThresholdPercent = provisioning.player.completedThresholdPercent,
                catalogRefreshSeconds = provisioning.player.catalogRefreshSeconds,
                maxCatalogBytes = provisioning.player.maxCatalogBytes,
                easyModeEnabled = provisioning.player.easyModeEnabled
            )
        )
        // A recommendation is looked up only when a source is configured, and it is keyed by the
        // current source version.
        val recommendation =
            if (provisioning.control.sourceConfigured) {
                catalogStore.recommendation(provisioning.control.sourceVersion)
            } else {
                null
            }
        // The highlight image falls back from the backdrop to the poster to the logo. It never
        // carries a stream URL.
        val home = CatalogHome(
            configurationVersion = provisioning.control.configurationVersion,
            sourceVersion = provisioning.control.sourceVersion,
            brandingVersion = provisioning.control.brandingVersion,
            recommendation = HomeFeatureSlotPolicy.select(
                false,
                recommendation?.let { item ->
            HomeHighlight(
                slot = "RECOMMENDATION",
                itemId = item.id,
                itemType = item.type,
                title = item.name,
                summary = item.description,
                backdropUrl = item.backdropUrl ?: item.posterUrl ?: item.logoUrl,
                streamUrl = null,
                subscriptionId = null
            )
                },
                null
            ),
            hasLive = catalogStore.hasType("LIVE_CHANNEL"),
            hasMovies = catalogStore.hasType("MOVIE"),
            hasSeries = catalogStore.hasType("SERIES"),
            "{}",
            stats.liveCount,
            stats.movieCount,
            stats.seriesCount
        )
        return LocalPlayerSnapshot(
            provisioning = provisioning,
            configuration = configuration,
            home = home,
            health = stats
        )
    }

    private companion object
}

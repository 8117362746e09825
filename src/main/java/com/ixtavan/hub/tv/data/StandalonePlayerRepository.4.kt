package com.ixtavan.hub.tv.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StandalonePlayerRepository(
    private val api: DeviceApi,
    private val installationStore: InstallationStore,
    private val catalogStore: LocalCatalogStore,
    private val sourceClient: DirectSourceClient,
    private val provisioningRefreshMutex: Mutex = Mutex(),
) {
    private var latestProvisioningResponse: ProvisioningPackage? = null

    /**
     * The whole check runs under the provisioning refresh mutex, so another refresh cannot swap
     * the active provisioning between the reads and the staging below.
     */
    internal suspend fun beginQuickRepair(installationId: String, token: String): QuickRepairSession =
        provisioningRefreshMutex.withLock {
            val current = activeProvisioning()
                ?: throw QuickRepairDeviceAuthException("Configuração ativa indisponível.")
            val status = api.controlStatus(installationId, token, current, "RECOVERY")
            if (status.status !in setOf("ACTIVE", "EXPIRING") || !status.licenseActive) {
                throw QuickRepairDeviceAuthException("Dispositivo ou licença indisponível.")
            }
            if (!status.sourceConfigured) {
                throw QuickRepairSourceUnavailableException("Fonte de conteúdo indisponível.")
            }
            // Active provisioning is read again after the status call. If it became null, the
            // snapshot taken at entry is used instead.
            var replacement = activeProvisioning() ?: current
            // The session's "previous" is this pre-fetch provisioning, not the one taken at entry.
            // Source validation and deep-repair decisions compare against it.
            val sessionReplacement = replacement
            val cached = latestProvisioningResponse
            val cachedFresh = cached
                ?.takeIf { it.rawJson == replacement.rawJson }
                ?.takeUnless(SourceAuthorizationRefreshPolicy::requiresRefresh)
            // A cached response that still matches the active provisioning is reused; otherwise a new
            // one is fetched unless the active provisioning was already replaced during this check.
            replacement = cachedFresh ?: run {
                // A fetch happens when the refresh policy demands it, when control status requires
                // provisioning, or when nothing replaced the entry snapshot. A fetched response is
                // cached for the next call.
                if (
                    SourceAuthorizationRefreshPolicy.requiresRefresh(replacement) ||
                    status.requiresProvisioning ||
                    replacement.rawJson == current.rawJson
                ) {
                    api.provisioning(installationId, token, replacement, "RECOVERY").also {
                        latestProvisioningResponse = it
                    }
                } else {
                    replacement
                }
            }
            // A fetched package carries its own control state, so device and license are checked
            // again. The earlier status call does not cover it.
            if (replacement.control.status !in setOf("ACTIVE", "EXPIRING") || !replacement.control.licenseActive) {
                throw QuickRepairDeviceAuthException("Dispositivo ou licença indisponível.")
            }
            val replacementSource = replacement.source
            if (!replacement.control.sourceConfigured || replacementSource == null) {
                throw QuickRepairSourceUnavailableException("Fonte de conteúdo indisponível.")
            }
            // The replacement is only staged here. It becomes active in promoteQuickRepair, and
            // abortQuickRepair discards it.
            installationStore.stageProvisioning(replacement.rawJson)
            QuickRepairSession(
                previous = sessionReplacement,
                replacement = replacement,
                previousProviderAccountExpiresAt = installationStore.providerAccountExpiresAt(),
            )
        }

    internal suspend fun validateQuickRepairSource(session: QuickRepairSession): QuickRepairSourceValidation {
        sourceClient.validate(session.replacement)
        // A changed source version alone forces deep repair, even when the source is operationally
        // the same.
        val sourceChanged = ControlRefreshPolicy.sourceOperationallyChanged(
            session.previous.source,
            session.replacement.source,
        ) || session.previous.control.sourceVersion != session.replacement.control.sourceVersion
        return if (sourceChanged) {
            QuickRepairSourceValidation.DEEP_REPAIR_REQUIRED
        } else {
            QuickRepairSourceValidation.READY
        }
    }

    internal fun clearQuickRepairTemporaryState() {
        installationStore.clearQuickRepairTemporaryState()
    }

    internal fun promoteQuickRepair(session: QuickRepairSession): LocalPlayerSnapshot {
        installationStore.promoteStagedProvisioning(true)
        catalogStore.backfillBoundReconciliationIdentity(
            session.replacement.source?.type,
            session.replacement.source?.sourceIdentityFingerprint,
        )
        installationStore.markControlChecked()
        // If nothing is active after promotion, the snapshot falls back to the session's
        // replacement.
        return snapshot(activeProvisioning() ?: session.replacement)
    }

    internal fun abortQuickRepair(session: QuickRepairSession? = null) {
        // Without a session, only the staged provisioning is discarded and the stored expiry is
        // left as it is.
        session?.let {
            installationStore.saveProviderAccountExpiresAt(it.previousProviderAccountExpiresAt)
        }
        installationStore.discardStagedProvisioning()
    }

    internal fun repairLiveChannel() = catalogStore.liveChannelForRepair()

    /**
     * Only the first playback candidate is used. An empty list throws.
     */
    internal fun repairPlaybackUrl(session: QuickRepairSession, itemId: String): String =
        sourceClient.resolvePlayback(session.replacement, itemId)
            .candidates
            .firstOrNull()
            ?.playbackUrl
            ?: throw SourceException("Conteúdo de teste indisponível.")

    internal fun deepRepairSourcePolicy(session: QuickRepairSession): DeepRepairSourcePolicy {
        val previousFingerprint = session.previous.source?.sourceIdentityFingerprint
        val replacementFingerprint = session.replacement.source?.sourceIdentityFingerprint
        // A null previous fingerprint does not count here. The next check catches a null-to-value
        // change only when the source also changed operationally.
        val fingerprintChanged = previousFingerprint != null &&
            previousFingerprint != replacementFingerprint
        val fingerprintPresenceChanged =
            ControlRefreshPolicy.sourceOperationallyChanged(
                session.previous.source,
                session.replacement.source,
            ) && previousFingerprint != replacementFingerprint
        return if (fingerprintChanged || fingerprintPresenceChanged) {
            DeepRepairSourcePolicy.SOURCE_CHANGE_RECONCILIATION_PENDING
        } else {
            DeepRepairSourcePolicy.SAME_SOURCE
        }
    }

    internal fun captureDeepRepairHistory(): DeepRepairHistorySnapshot =
        DeepRepairHistorySnapshot(
            catalogStore.repairHistorySnapshot(),
            activeProvisioning()
                ?.source
                ?.sourceIdentityFingerprint,
        )

    internal fun restoreDeepRepairHistory() {
        catalogStore.markMissingRepairBindingsStale()
    }

    internal suspend fun runDeepRepair(
        installationId: String,
        token: String,
        session: QuickRepairSession,
        onCatalogProgress: (CatalogSyncProgress) -> Unit,
    ): LocalPlayerSnapshot =
        forceSourceRefresh(
            installationId = installationId,
            token = token,
            onCatalogProgress = onCatalogProgress,
            requireSourceFingerprintChange = true,
            unverifiedSourceToDiscard = session.replacement.source,
        )

    /**
     * This resolves against the currently active provisioning, not a session's replacement.
     */
    internal fun repairActivePlaybackUrl(itemId: String): String =
        sourceClient.resolvePlayback(
            activeProvisioning()
                ?: throw SourceException("Configuração ativa indisponível."),
            itemId,
        ).candidates.firstOrNull()?.playbackUrl
            ?: throw SourceException("Conteúdo de teste indisponível.")

}

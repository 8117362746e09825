package com.ixtavan.hub.tv.data

import com.ixtavan.hub.tv.data.security.AdultContentDescriptor
import com.ixtavan.hub.tv.diagnostics.ChannelHealthDiagnostics
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StandalonePlayerRepository(
    private val installationStore: InstallationStore,
    private val catalogStore: LocalCatalogStore,
    private val watchStateWriter: WatchStateWriteCoordinator,
    private val seriesCursorWriter: SeriesCursorWriteCoordinator,
    private val sourceClient: DirectSourceClient
) {
    private var latestProvisioningResponse: ProvisioningPackage? = null
    private val synchronizationMutex = Mutex()
    private val provisioningRefreshMutex = Mutex()

    private companion object

    @Throws(SourceException::class)
    fun items(section: PlayerSection, categoryId: String?, search: String?, page: Int): CatalogPage {
        // Access is checked before any catalog read, so a denied device gets a SourceException
        // instead of cached items.
        if (installationStore.authorizationDenied()) {
            throw SourceException("Acesso indisponível. Verifique a ativação deste aparelho.")
        }
        return catalogStore.items(
            section,
            categoryId,
            search,
            page,
            recommendedIds = activeProvisioning()?.player?.recommendedItemIds.orEmpty()
        )
    }

    @Throws(SourceException::class)
    fun favorites(search: String?, page: Int, type: String? = null): CatalogPage =
        if (installationStore.authorizationDenied()) throw SourceException("Acesso indisponível. Verifique a ativação deste aparelho.")
        else catalogStore.favorites(search, page, type)

    fun continueWatching(search: String?, page: Int): CatalogPage =
        if (installationStore.authorizationDenied()) throw SourceException("Acesso indisponível. Verifique a ativação deste aparelho.")
        else catalogStore.continueWatching(search, page)

    fun toggleFavorite(itemId: String): Boolean = catalogStore.toggleFavorite(itemId)

    fun adultContentDescriptor(itemId: String): AdultContentDescriptor? =
        catalogStore.adultContentDescriptor(itemId)

    @Throws(SourceException::class)
    suspend fun series(item: CatalogItem): SeriesDetails {
        // Provisioning is required even when the cached series would be returned.
        val provisioning = activeProvisioning() ?: throw SourceException("Configuração da fonte indisponível.")
        val cached = catalogStore.series(item)
        // The cache is used only if it holds a playable episode; otherwise the series is loaded
        // from the source.
        return if (catalogStore.hasPlayableSeriesEpisode(item.id)) cached
        else sourceClient.loadSeries(provisioning, item)
    }

    internal fun cachedSeries(item: CatalogItem): SeriesDetails = catalogStore.series(item)

    fun playback(itemId: String): PlaybackResolution {
        val provisioning = activeProvisioning() ?: throw SourceException("Configuração da fonte indisponível.")
        return sourceClient.resolvePlayback(provisioning, itemId)
    }

    fun playbackDescriptor(itemId: String): LocalPlaybackDescriptor? =
        catalogStore.playback(itemId)
    internal fun watchStateFor(itemId: String): WatchState? = catalogStore.watchStateFor(itemId)
    fun nextLiveChannelForHealth(nowEpochMs: Long): LocalPlaybackDescriptor? =
        catalogStore.nextLiveChannelForHealth(nowEpochMs)

    // Returns the channel's new operational visibility only when it changed, otherwise null.
    fun recordLiveChannelHealth(
        itemId: String,
        observation: LiveChannelHealthObservation
    ): Boolean? {
        // A null transition means nothing was recorded, so no diagnostics are emitted and the
        // caller sees no visibility change.
        val transition = catalogStore.recordChannelHealth(itemId, observation) ?: return null
        when (observation) {
            LiveChannelHealthObservation.FIRST_FRAME -> {
                ChannelHealthDiagnostics.firstFrame()
                // Recovery is reported only when the previous status was a failure state; a first
                // frame on a healthy or new channel only counts the frame.
                if (transition.first?.status in setOf(
                        LiveChannelHealthStatus.BLACK_SCREEN,
                        LiveChannelHealthStatus.NO_RESPONSE
                    )
                ) ChannelHealthDiagnostics.recovered()
            }
            else -> {
                // Candidate fires on the first failure and confirmed on the second only, so a
                // longer failure streak is reported once each.
                if (transition.second.consecutiveFailureCount == 1) ChannelHealthDiagnostics.candidate(observation)
                if (transition.second.consecutiveFailureCount == 2) ChannelHealthDiagnostics.confirmed(transition.second.status)
            }
        }
        val previous = LiveChannelHealthPolicy.isOperationallyVisible(transition.first?.status)
        val current = LiveChannelHealthPolicy.isOperationallyVisible(transition.second.status)
        // For example, previously visible and now hidden returns false; visible both times returns
        // null.
        return current.takeIf { it != previous }
    }

    fun isChannelOperationallyVisible(itemId: String): Boolean =
        catalogStore.isChannelOperationallyVisible(itemId)

    fun adjacentLiveChannel(itemId: String, hdOnly: Boolean, delta: Int): CatalogItem? =
        catalogStore.adjacentLiveChannel(itemId, hdOnly, delta)
    fun easyModeLiveChannel(): CatalogItem? = catalogStore.easyModeLiveChannel(activeProvisioning()?.player?.recommendedItemIds.orEmpty())
    fun adjacentEasyModeLiveChannel(itemId: String, delta: Int): CatalogItem? = catalogStore.adjacentEasyModeLiveChannel(itemId, delta)
    fun episodeNeighbors(itemId: String): EpisodeNeighbors = catalogStore.episodeNeighbors(itemId)
    internal fun seriesPlaybackTarget(seriesId: String): SeriesPlaybackTarget? =
        catalogStore.seriesPlaybackTarget(seriesId)
    internal fun nextSeriesCursorRevision(): Long = seriesCursorWriter.nextRevision()
    /**
     * The source identity fingerprint is null when no provisioning is active.
     */
    internal fun captureSeriesEpisodeConsumption(
        itemId: String,
        realPlayingMs: Long,
        durationSeconds: Int,
        completed: Boolean
    ): PendingSeriesCursorConsumption = seriesCursorWriter.capture(
        SeriesCursorConsumptionCapture(
            itemId,
            realPlayingMs,
            durationSeconds,
            completed,
            activeProvisioning()?.source?.sourceIdentityFingerprint
        )
    )
    internal fun initializeSeriesCursor(seriesId: String, revision: Long) {
        catalogStore.initializeSeriesCursor(
            seriesId,
            revision,
            activeProvisioning()?.source?.sourceIdentityFingerprint
        )
    }
    internal suspend fun persistSeriesEpisodeConsumption(
        pending: PendingSeriesCursorConsumption
    ) {
        seriesCursorWriter.persist(pending)
    }

    @Throws(SourceException::class)
    suspend fun epg(itemId: String): EpgSchedule {
        val provisioning = activeProvisioning() ?: throw SourceException("Configuração da fonte indisponível.")
        return sourceClient.loadEpg(provisioning, itemId)
    }

    /**
     * Capturing does not suspend, so the state is read now and can be persisted later through
     * persistWatchState.
     */
    internal fun captureProgress(
        itemId: String,
        positionSeconds: Int,
        durationSeconds: Int,
        action: WatchStateAction = WatchStateAction.PROGRESS
    ): PendingWatchStateWrite {
        // Falls back to 90 percent when provisioning gives no threshold.
        val threshold = activeProvisioning()?.player?.completedThresholdPercent ?: 90
        val owner = installationStore.installationId()
        // For example, sourceVersion 7 gives "source-version:7"; without control data the
        // fingerprint is null.
        val sourceFingerprint = activeProvisioning()?.control?.let { "source-version:${it.sourceVersion}" }
        val source = activeProvisioning()?.source
        return watchStateWriter.capture(
            WatchStateCapture(
                itemId,
                positionSeconds,
                durationSeconds,
                threshold,
                action,
                owner,
                owner,
                sourceFingerprint,
                source?.sourceIdentityFingerprint,
                source?.type
            )
        )
    }

    /**
     * Captures and persists in one call, reading provisioning at the moment of saving.
     */
    internal suspend fun saveWatchState(
        itemId: String,
        positionSeconds: Int,
        durationSeconds: Int,
        action: WatchStateAction = WatchStateAction.PROGRESS
    ): WatchState =
        watchStateWriter.persist(captureProgress(itemId, positionSeconds, durationSeconds, action))

    internal suspend fun persistWatchState(pending: PendingWatchStateWrite): WatchState =
        watchStateWriter.persist(pending)

    internal suspend fun restartWatchState(itemId: String): WatchState {
        val owner = installationStore.installationId()
        return watchStateWriter.restart(itemId, owner, owner)
    }

    /**
     * offlineValidUntil must parse as an ISO-8601 instant. A missing or unparseable value, or one
     * equal to now, counts as invalid.
     */
    fun isOfflineLicenseValid(): Boolean = activeProvisioning()?.control?.offlineValidUntil?.let {
        runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(false)
    } ?: false

    fun clearLocalCatalog() {
        catalogStore.clearAll()
    }

    /**
     * Takes provisioningRefreshMutex before synchronizationMutex. Any other path holding both must
     * use the same order, or the two can deadlock.
     */
    suspend fun clearRevokedAccess(clearCatalog: Boolean = true): Result<Unit> =
        provisioningRefreshMutex.withLock {
            synchronizationMutex.withLock {
                // The in-memory response is dropped before the stored provisioning, so no reader
                // under these locks sees the cached package after the stored one is gone.
                latestProvisioningResponse = null
                installationStore.clearProvisioning()
                if (clearCatalog) catalogStore.clearAll()
                installationStore.clearImageCache()
            }
        }

}

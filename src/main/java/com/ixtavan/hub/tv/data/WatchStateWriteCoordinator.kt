/*
 * Stamps watch-state captures with increasing revisions and writes them to the catalog store one
 * at a time. Revisions come from an atomic counter when capture is called, before the mutex is
 * taken, so stamping order can differ from write order.
 */
package com.ixtavan.hub.tv.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WatchStateWriteCoordinator(private val store: LocalCatalogStore) {
    private val mutex = Mutex()
    /**
     * Seeded from the store's highest revision, so a stored maximum of 41 makes the first capture
     * 42.
     */
    private val nextRevision = AtomicLong(store.maxWatchStateRevision())

    fun capture(capture: WatchStateCapture): PendingWatchStateWrite =
        PendingWatchStateWrite(capture = capture, revision = nextRevision.incrementAndGet())

    // Captures without a known duration are dropped; writes are serialized through the mutex.
    suspend fun persist(pending: PendingWatchStateWrite): WatchState? =
        if (pending.capture.durationSeconds <= 0) null
        else mutex.withLock { store.upsertWatchState(pending.capture, pending.revision) }

    suspend fun persist(capture: WatchStateCapture): WatchState? =
        persist(capture(capture))

    /**
     * A duration of 1 lets this reset capture pass persist's positive-duration check.
     */
    suspend fun restart(itemId: String, watchOwnerId: String?, originDeviceId: String?): WatchState? = persist(
        WatchStateCapture(
            itemId = itemId,
            positionSeconds = 0,
            durationSeconds = 1,
            completedThresholdPercent = 100,
            action = WatchStateAction.RESTART,
            watchOwnerId = watchOwnerId,
            originDeviceId = originDeviceId,
        ),
    )
}

package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

internal class LocalCatalogStore(
    context: Context,
    private val secretCipher: LocalSecretCipher = KeystoreLocalSecretCipher()
) : SQLiteOpenHelper(context, databaseName(context), SCHEMA_VERSION) {
    /**
     * The result is true when the item is a favorite after the call, and false when it was just
     * removed.
     */
    fun toggleFavorite(itemId: String): Boolean = writableDatabase.run {
        val exists = rawQuery(
            "SELECT 1 FROM favorites WHERE item_id=?",
            arrayOf(itemId)
        ).use(Cursor::moveToFirst)
        if (exists) {
            delete("favorites", "item_id=?", arrayOf(itemId))
        } else {
            insertOrThrow(
                "favorites",
                null,
                ContentValues().apply {
                    put("item_id", itemId)
                    put("created_at", System.currentTimeMillis())
                }
            )
        }
        !exists
    }

    /**
     * COALESCE turns an empty table into 0. The else branch only covers a cursor with no row.
     */
    fun maxWatchStateRevision(): Long =
        readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(revision),0) FROM watch_state",
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }

    fun maxSeriesCursorRevision(): Long =
        readableDatabase.rawQuery(
            "SELECT COALESCE(MAX(revision),0) FROM series_cursor",
            null
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Returns null when the item has no catalog metadata. Otherwise only the highest-revision
     * BOUND row is considered.
     */
    internal fun watchStateFor(itemId: String): WatchState? {
        val metadata = watchMetadata(itemId) ?: return null
        val state = readableDatabase.rawQuery(
            "SELECT * FROM watch_state WHERE current_catalog_item_id=? AND reconciliation_status='BOUND' ORDER BY revision DESC LIMIT 1",
            arrayOf(itemId)
        ).use { cursor -> if (cursor.moveToFirst()) readWatchState(cursor) else null } ?: return null
        // Each optional field only counts as a mismatch when both sides have a value, so a missing
        // year or episode number never unbinds a row. The && clauses bind tighter than ||, which
        // gives that grouping.
        val semanticMismatch = state.normalizedTitle != metadata.normalizedTitle ||
            state.contentType != metadata.contentType ||
            state.releaseYear != null && metadata.releaseYear != null &&
            state.releaseYear != metadata.releaseYear ||
            state.seriesTitle != null && metadata.seriesTitle != null &&
            state.normalizedSeriesTitle != WatchStateTitleNormalizer.normalize(metadata.seriesTitle) ||
            state.seasonNumber != null && metadata.seasonNumber != null &&
            state.seasonNumber != metadata.seasonNumber ||
            state.episodeNumber != null && metadata.episodeNumber != null &&
            state.episodeNumber != metadata.episodeNumber
        // Unbinding happens outside any transaction. The caller gets null, exactly as if no state
        // existed.
        return if (semanticMismatch) {
            writableDatabase.update(
                "watch_state",
                ContentValues().apply {
                    putNull("current_catalog_item_id")
                    put("reconciliation_status", "STALE")
                    put("updated_at", System.currentTimeMillis())
                },
                "watch_state_id=?",
                arrayOf(state.id)
            )
            null
        } else {
            state
        }
    }

    internal fun upsertWatchState(capture: WatchStateCapture, revision: Long): WatchState? {
        val metadata = watchMetadata(capture.itemId) ?: return null
        return writableDatabase.run {
            // The stale marking, the revision check and the insert commit together or not at all.
            beginTransaction()
            try {
                var current = rawQuery(
                    "SELECT * FROM watch_state WHERE current_catalog_item_id=? AND reconciliation_status='BOUND' ORDER BY revision DESC LIMIT 1",
                    arrayOf(capture.itemId)
                ).use { cursor -> if (cursor.moveToFirst()) readWatchState(cursor) else null }
                // Only title and content type are compared before writing. The year, series,
                // season and episode checks that watchStateFor applies are not repeated here.
                if (current != null && (current.normalizedTitle != metadata.normalizedTitle || current.contentType != metadata.contentType)) {
                    update(
                        "watch_state",
                        ContentValues().apply {
                            putNull("current_catalog_item_id")
                            put("reconciliation_status", "STALE")
                            put("updated_at", System.currentTimeMillis())
                        },
                        "watch_state_id=?",
                        arrayOf(current.id)
                    )
                    current = null
                }
                // Leaving without marking the transaction successful rolls back the stale marking above.
                if (!WatchStateRevisionPolicy.accepts(current?.revision, revision)) {
                    return current
                }
                // A shorter capture replaces the stored duration unless it is under 80% of it. For
                // example, stored 3000 and captured 2000 gives 200000 < 240000, so 3000 is kept;
                // captured 2500 gives 250000 ≥ 240000, so 2500 is used. The Long factors keep the
                // products from overflowing Int.
                val duration = current?.durationSeconds?.let { existing ->
                    if (existing > capture.durationSeconds && capture.durationSeconds * 100L < existing * 80L) {
                        existing
                    } else {
                        capture.durationSeconds
                    }
                } ?: capture.durationSeconds
                // Integer percentage that truncates toward zero. For example, 2850 s of 3000 s
                // gives 285000 / 3000 = 95, which counts as near the end against a threshold of 90
                // but not against 96.
                val nearEnd = capture.positionSeconds * 100L / duration >= capture.completedThresholdPercent
                val now = System.currentTimeMillis()
                val state = WatchState(
                    id = current?.id ?: UUID.randomUUID().toString(),
                    watchOwnerId = current?.watchOwnerId ?: capture.watchOwnerId,
                    originDeviceId = current?.originDeviceId ?: capture.originDeviceId,
                    contentType = metadata.contentType,
                    currentCatalogItemId = capture.itemId,
                    sourceStreamKey = metadata.streamKey,
                    title = metadata.title,
                    normalizedTitle = metadata.normalizedTitle,
                    releaseYear = metadata.releaseYear,
                    seriesTitle = metadata.seriesTitle,
                    normalizedSeriesTitle = metadata.seriesTitle?.let(
                        WatchStateTitleNormalizer::normalize
                    ),
                    seasonNumber = metadata.seasonNumber,
                    episodeNumber = metadata.episodeNumber,
                    episodeTitle = metadata.episodeTitle,
                    durationSeconds = duration,
                    positionSeconds = capture.positionSeconds.coerceAtLeast(0),
                    completed = WatchStateRevisionPolicy.completed(
                        previousCompleted = current?.completed == true,
                        action = capture.action,
                        nearEnd = nearEnd
                    ),
                    action = capture.action,
                    revision = revision,
                    sourceFingerprint = capture.sourceFingerprint ?: current?.sourceFingerprint,
                    sourceIdentityFingerprint = capture.sourceIdentityFingerprint
                        ?: current?.sourceIdentityFingerprint,
                    sourceExternalItemId = sourceExternalItemId(
                        capture.sourceType,
                        metadata.contentType,
                        metadata.streamKey
                    ) ?: current?.sourceExternalItemId,
                    reconciliationStatus = WatchStateReconciliationStatus.BOUND,
                    createdAt = now,
                    updatedAt = now
                )
                // Reusing current's id means a clash on a unique key deletes the old row and
                // writes this one. The bound row is rewritten rather than duplicated.
                insertWithOnConflict(
                    "watch_state",
                    null,
                    state.values(),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                setTransactionSuccessful()
                return state
            } finally {
                endTransaction()
            }
        }
    }

    fun invalidateWatchStateBindings() {
        writableDatabase.update(
            "watch_state",
            ContentValues().apply {
                putNull("current_catalog_item_id")
                put("reconciliation_status", "STALE")
                put("updated_at", System.currentTimeMillis())
            },
            "reconciliation_status=?",
            arrayOf("BOUND")
        )
    }

    fun invalidateSeriesCursorBindings() {
        writableDatabase.update(
            "series_cursor",
            ContentValues().apply {
                putNull("current_series_catalog_id")
                putNull("current_episode_catalog_id")
                put("status", "STALE")
                put("updated_at", System.currentTimeMillis())
            },
            "status=?",
            arrayOf("BOUND")
        )
    }

    internal fun markMissingRepairBindingsStale() {
        // The generation is read once, so both updates compare against the same value.
        val generation = activeGeneration()
        val now = System.currentTimeMillis()
        writableDatabase.run {
            beginTransaction()
            try {
                // A watch row goes stale when its bound item is absent from the active generation.
                // Rows with no bound item are left alone.
                execSQL(
                    """
                    UPDATE watch_state
                    SET current_catalog_item_id=NULL,reconciliation_status='STALE',updated_at=?
                    WHERE reconciliation_status='BOUND' AND current_catalog_item_id IS NOT NULL
                      AND NOT EXISTS(SELECT 1 FROM items i WHERE i.id=watch_state.current_catalog_item_id AND i.generation=?)
                    """.trimIndent(),
                    arrayOf(now, generation)
                )
                // A series cursor goes stale when its series id is null or missing, or when a set
                // episode id is missing from the active generation. An unset episode id is
                // allowed.
                execSQL(
                    """
                    UPDATE series_cursor
                    SET current_series_catalog_id=NULL,current_episode_catalog_id=NULL,status='STALE',updated_at=?
                    WHERE status='BOUND' AND (
                      current_series_catalog_id IS NULL
                      OR NOT EXISTS(SELECT 1 FROM items i WHERE i.id=series_cursor.current_series_catalog_id AND i.type='SERIES' AND i.generation=?)
                      OR (current_episode_catalog_id IS NOT NULL AND NOT EXISTS(SELECT 1 FROM items e WHERE e.id=series_cursor.current_episode_catalog_id AND e.type='EPISODE' AND e.generation=?))
                    )
                    """.trimIndent(),
                    arrayOf(now, generation, generation)
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    fun backfillBoundReconciliationIdentity(
        sourceType: String?,
        sourceIdentityFingerprint: String?
    ) {
        // A blank fingerprint would mark rows as filled without identifying anything, so it is a
        // no-op.
        if (sourceIdentityFingerprint.isNullOrBlank()) return
        writableDatabase.run {
            beginTransaction()
            try {
                // Only rows whose fingerprint is still null are filled, so existing fingerprints
                // are never overwritten. The generation goes in as a string because rawQuery binds
                // only String arguments.
                rawQuery(
                    "SELECT w.watch_state_id,i.type,i.stream_key FROM watch_state w JOIN items i ON i.id=w.current_catalog_item_id AND i.generation=? WHERE w.reconciliation_status='BOUND' AND w.source_identity_fingerprint IS NULL",
                    arrayOf(activeGeneration().toString())
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        update(
                            "watch_state",
                            ContentValues().apply {
                                put(
                                    "source_identity_fingerprint",
                                    sourceIdentityFingerprint
                                )
                                // The external id is only written when one can be derived, so a
                                // null leaves the stored value in place.
                                sourceExternalItemId(
                                    sourceType,
                                    cursor.string("type"),
                                    cursor.nullableString("stream_key")
                                )?.let { put("source_external_item_id", it) }
                            },
                            "watch_state_id=?",
                            arrayOf(cursor.string("watch_state_id"))
                        )
                    }
                }
                // Series cursors are filled without any generation check, unlike the watch rows
                // above.
                update(
                    "series_cursor",
                    ContentValues().apply {
                        put("source_identity_fingerprint", sourceIdentityFingerprint)
                    },
                    "status='BOUND' AND source_identity_fingerprint IS NULL",
                    null
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Season 0 sorts after all numbered seasons. Episode number, then id, breaks ties so the order
     * is stable.
     */
    private fun orderedSeriesEpisodes(seriesId: String): List<CursorEpisode> =
        readableDatabase.rawQuery(
            "SELECT i.*,NULL AS position_seconds,NULL AS progress_duration_seconds," +
                "EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite," +
                "s.number AS cursor_season FROM items i " +
                "JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation " +
                "WHERE i.series_id=? AND i.type='EPISODE' AND i.generation=? " +
                "ORDER BY CASE WHEN s.number=0 THEN 1 ELSE 0 END,s.number,i.episode_number,i.id",
            arrayOf(seriesId, activeGeneration().toString())
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CursorEpisode(
                            item = readItem(cursor),
                            seasonNumber = cursor.int("cursor_season"),
                            episodeNumber = cursor.int("episode_number")
                        )
                    )
                }
            }
        }

    /**
     * A regular season (number above 0) is preferred. Season 0 is used only when no regular
     * episode exists.
     */
    private fun firstPlayableSeriesEpisode(seriesId: String): CursorEpisode? {
        val generation = activeGeneration()
        return firstPlayableEpisode(seriesId, generation, regularSeasonsOnly = true)
            ?: firstPlayableEpisode(seriesId, generation, regularSeasonsOnly = false)
    }

    private fun firstPlayableEpisode(
        seriesId: String,
        generation: Long,
        regularSeasonsOnly: Boolean
    ): CursorEpisode? = readableDatabase.rawQuery(
        "SELECT i.*,NULL AS position_seconds,NULL AS progress_duration_seconds," +
            "EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite," +
            "s.number AS cursor_season FROM items i " +
            "JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation " +
            "WHERE i.series_id=? AND i.type='EPISODE' AND i.generation=? " +
            (if (regularSeasonsOnly) "AND s.number>0 " else "") +
            "ORDER BY s.number,i.episode_number,i.id LIMIT 1",
        arrayOf(seriesId, generation.toString())
    ).use { cursor ->
        if (!cursor.moveToFirst()) {
            return@use null
        }
        CursorEpisode(
            item = readItem(cursor),
            seasonNumber = cursor.int("cursor_season"),
            episodeNumber = cursor.int("episode_number")
        )
    }
}

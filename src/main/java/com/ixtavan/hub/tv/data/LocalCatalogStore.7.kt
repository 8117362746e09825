package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

/**
 * The application context is used so the helper does not keep a shorter-lived context alive.
 */
class LocalCatalogStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Seasons and their episodes are read against one generation value, so a sync that switches
     * generations mid-read cannot mix rows from two catalogs.
     */
    fun series(item: CatalogItem): SeriesDetails {
        val generation = activeGeneration()
        val seasons = readableDatabase.rawQuery(
            "SELECT id,number,name FROM seasons WHERE series_id=? AND generation=? ORDER BY number",
            arrayOf(item.id, generation.toString()),
        ).use { seasonCursor ->
            buildList {
                while (seasonCursor.moveToNext()) {
                    val seasonId = string(seasonCursor, "id")
                    // Progress is joined only from watch state whose reconciliation status is
                    // BOUND. A row for an episode without such state gets null position and
                    // duration.
                    val episodes = readableDatabase.rawQuery(
                        "SELECT i.*,p.position_seconds,p.duration_seconds AS progress_duration_seconds,EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite FROM items i LEFT JOIN watch_state p ON p.current_catalog_item_id=i.id AND p.reconciliation_status='BOUND' WHERE i.season_id=? AND i.generation=? ORDER BY i.episode_number",
                        arrayOf(seasonId, generation.toString()),
                    ).use(::readItems).mapIndexed { index, episode ->
                        // Falls back to the position in the season when the episode has no stored number.
                        SeriesEpisode(
                            number = episodeEpisodeNumber(episode.id) ?: index + 1,
                            item = episode,
                        )
                    }
                    add(
                        SeriesSeason(
                            id = seasonId,
                            number = int_(seasonCursor, "number"),
                            name = string(seasonCursor, "name"),
                            episodes = episodes,
                            1,
                            false,
                        ),
                    )
                }
            }
        }
        return SeriesDetails(item, seasons, 1, false)
    }

    internal fun seriesPlaybackTarget(seriesId: String): SeriesPlaybackTarget? {
        val cursor = currentSeriesCursor(seriesId)
        if (cursor != null) {
            // A finished series starts again from its first playable episode rather than resuming
            // the last one.
            if (cursor.state == SeriesCursorState.SERIES_COMPLETED) {
                val first = firstPlayableSeriesEpisode(seriesId) ?: return null
                return SeriesPlaybackTarget(
                    item = first.item,
                    seasonNumber = first.season,
                    episodeNumber = first.number,
                    kind = SeriesPlaybackTargetKind.REPLAY_SERIES,
                )
            }
            val current = orderedSeriesEpisodes(seriesId)
                .firstOrNull { it.item.id == cursor.currentEpisodeCatalogId }
            if (current != null) {
                val episodeState = watchStateFor(current.item.id)
                // An episode counts as resumable only when it is unfinished and has a position
                // past zero. A zero position starts the episode fresh as NEXT_EPISODE.
                val resumable = episodeState
                    ?.takeIf { !it.completed && it.positionSeconds > 0 }
                return SeriesPlaybackTarget(
                    item = current.item,
                    seasonNumber = current.season,
                    episodeNumber = current.number,
                    kind = if (resumable != null) {
                        SeriesPlaybackTargetKind.RESUME_EPISODE
                    } else {
                        SeriesPlaybackTargetKind.NEXT_EPISODE
                    },
                    resumePositionSeconds = resumable?.positionSeconds,
                )
            }
            // The cursor points at an episode that is no longer in the catalog.
            invalidateSeriesCursorBindings()
        }
        // Reached when there is no cursor, or after a stale cursor was invalidated. Returns null
        // when the series has no playable episode.
        val first = firstPlayableSeriesEpisode(seriesId) ?: return null
        return SeriesPlaybackTarget(
            item = first.item,
            seasonNumber = first.season,
            episodeNumber = first.number,
            kind = SeriesPlaybackTargetKind.FIRST_EPISODE,
        )
    }

    /**
     * All counts and stats share one generation value read once at the start.
     */
    fun stats(): LocalCatalogStats {
        val generation = activeGeneration()
        val database = readableDatabase
            return LocalCatalogStats(
                categories = count(database, "categories", generation),
                items = count(database, "items", generation),
                sourceRevision = sourceVersion(),
                lastSyncAtMillis = synchronizedAt(),
                liveChannels = database.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE generation=? AND type=?",
                    arrayOf(generation.toString(), "LIVE_CHANNEL"),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 },
                movies = database.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE generation=? AND type=?",
                    arrayOf(generation.toString(), "MOVIE"),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 },
                series = database.rawQuery(
                    "SELECT COUNT(*) FROM items WHERE generation=? AND type=?",
                    arrayOf(generation.toString(), "SERIES"),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 },
            )
    }

    fun recommendation(rotationSeed: Long, nowEpochMs: Long = System.currentTimeMillis()): CatalogItem? {
        val generation = activeGeneration()
        val database = readableDatabase
        // Only movies and series outside adult items and adult categories are recommended.
        val safeWhere =
            "i.generation=? AND i.type IN ('MOVIE','SERIES') " +
                "AND i.is_adult=0 AND COALESCE(c.is_adult,0)=0"
        val total = database.rawQuery(
            "SELECT COUNT(*) FROM items i LEFT JOIN categories c ON c.id=i.category_id AND c.generation=i.generation WHERE $safeWhere",
            arrayOf(generation.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        // An empty filtered catalog returns no recommendation instead of computing an offset over
        // zero items.
        if (total <= 0) return null
        // Total is counted with the same filter and joins as the row query below, so the offset
        // indexes into that same result. An offset at or past total yields no row and returns
        // null.
        val offset = HomeRecommendationPolicy.offset(nowEpochMs, rotationSeed, total)
        // Ordering by id keeps the result in a stable order, so a given offset always lands on the
        // same item until the catalog changes. Progress columns are forced to NULL because
        // recommendations carry no playback position.
        return database.rawQuery(
            "SELECT i.*,NULL AS position_seconds,NULL AS progress_duration_seconds,EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite " +
                "FROM items i LEFT JOIN categories c ON c.id=i.category_id AND c.generation=i.generation " +
                "WHERE $safeWhere ORDER BY i.id LIMIT 1 OFFSET ?",
            arrayOf(generation.toString(), offset.toString()),
        ).use { cursor -> if (cursor.moveToFirst()) readItem(cursor) else null }
    }

    /**
     * Returns null when the item is absent from the active generation. Parent and season joins are
     * also restricted to that generation, so an item whose parent is missing still loads, with
     * null series name and season number.
     */
    private fun watchMetadata(itemId: String): WatchMetadata? = readableDatabase.rawQuery(
        """
        SELECT i.type,i.name,i.release_year,i.stream_key,i.episode_number,parent.name AS series_name,s.number AS season_number
        FROM items i
        LEFT JOIN items parent ON parent.id=i.series_id AND parent.generation=i.generation
        LEFT JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation
        WHERE i.id=? AND i.generation=? LIMIT 1
        """.trimIndent(),
        arrayOf(itemId, activeGeneration().toString()),
    ).use { cursor ->
        if (!cursor.moveToFirst()) return null
        val type = string(cursor, "type")
        val canonicalTitle = string(cursor, "name")
        WatchMetadata(
            canonicalType = type,
            canonicalTitle = canonicalTitle,
            normalizedTitle = WatchStateTitleNormalizer.normalize(canonicalTitle),
            releaseYear = nullableInt(cursor, "release_year"),
            streamKey = nullableString(cursor, "stream_key"),
            seriesTitle = nullableString(cursor, "series_name"),
            seasonNumber = nullableInt(cursor, "season_number"),
            episodeNumber = nullableInt(cursor, "episode_number"),
            episodeTitle = if (type == "EPISODE") canonicalTitle else null,
        )
    }

    /**
     * Unlike readWatchState, the enum columns here use valueOf with no fallback, so an unknown
     * stored name throws IllegalArgumentException.
     */
    private fun readSeriesCursor(cursor: Cursor) = SeriesCursor(
        id = string(cursor, "series_cursor_id"),
        watchOwnerId = nullableString(cursor, "watch_owner_id"),
        originDeviceId = nullableString(cursor, "origin_device_id"),
        currentSeriesCatalogId = nullableString(cursor, "current_series_catalog_id"),
        seriesTitle = string(cursor, "series_title"),
        normalizedSeriesTitle = string(cursor, "normalized_series_title"),
        releaseYear = nullableInt(cursor, "release_year"),
        currentEpisodeCatalogId = nullableString(cursor, "current_episode_catalog_id"),
        seasonNumber = nullableInt(cursor, "season_number"),
        episodeNumber = nullableInt(cursor, "episode_number"),
        state = SeriesCursorState.valueOf(string(cursor, "state")),
        status = SeriesCursorStatus.valueOf(string(cursor, "status")),
        revision = cursor.getLong(column(cursor, "revision")),
        reason = SeriesCursorReason.valueOf(string(cursor, "reason")),
        updatedAtEpochMs = cursor.getLong(column(cursor, "updated_at")),
        sourceIdentityFingerprint = nullableString(cursor, "source_identity_fingerprint"),
    )

    /**
     * Column names here must match those read in readWatchState. Enums are stored by name, so
     * renaming a constant makes older rows fall back to the read defaults.
     */
    private fun WatchState.values() = ContentValues().apply {
        put("watch_state_id", this@values.id)
        put("watch_owner_id", this@values.watchOwnerId)
        put("origin_device_id", this@values.originDeviceId)
        put("content_type", this@values.contentType)
        put("current_catalog_item_id", this@values.currentCatalogItemId)
        put("current_stream_key", this@values.currentStreamKey)
        put("canonical_title", this@values.canonicalTitle)
        put("normalized_title", this@values.normalizedTitle)
        put("release_year", this@values.releaseYear)
        put("series_title", this@values.seriesTitle)
        put("normalized_series_title", this@values.normalizedSeriesTitle)
        put("season_number", this@values.seasonNumber)
        put("episode_number", this@values.episodeNumber)
        put("episode_title", this@values.episodeTitle)
        put("duration_seconds", this@values.durationSeconds)
        put("position_seconds", this@values.positionSeconds)
        // Stored as 1 or 0. On read, only exactly 1 counts as completed.
        put("completed", if (this@values.completed) 1 else 0)
        put("action", this@values.action.name)
        put("revision", this@values.revision)
        put("source_fingerprint", this@values.sourceFingerprint)
        put("source_identity_fingerprint", this@values.sourceIdentityFingerprint)
        put("source_external_item_id", this@values.sourceExternalItemId)
        put("reconciliation_status", this@values.reconciliationStatus.name)
        put("last_played_at", this@values.lastPlayedAt)
        put("updated_at", this@values.updatedAt)
    }

    private fun readWatchState(cursor: Cursor) = WatchState(
        id = string(cursor, "watch_state_id"),
        watchOwnerId = nullableString(cursor, "watch_owner_id"),
        originDeviceId = nullableString(cursor, "origin_device_id"),
        contentType = string(cursor, "content_type"),
        currentCatalogItemId = nullableString(cursor, "current_catalog_item_id"),
        currentStreamKey = nullableString(cursor, "current_stream_key"),
        canonicalTitle = string(cursor, "canonical_title"),
        normalizedTitle = string(cursor, "normalized_title"),
        releaseYear = nullableInt(cursor, "release_year"),
        seriesTitle = nullableString(cursor, "series_title"),
        normalizedSeriesTitle = nullableString(cursor, "normalized_series_title"),
        seasonNumber = nullableInt(cursor, "season_number"),
        episodeNumber = nullableInt(cursor, "episode_number"),
        episodeTitle = nullableString(cursor, "episode_title"),
        durationSeconds = int_(cursor, "duration_seconds"),
        positionSeconds = int_(cursor, "position_seconds"),
        completed = int_(cursor, "completed") == 1,
        // Unknown stored enum names fall back to safe defaults instead of failing the read.
        action = runCatching { WatchStateAction.valueOf(string(cursor, "action")) }
            .getOrDefault(WatchStateAction.PROGRESS),
        revision = cursor.getLong(cursor.getColumnIndexOrThrow("revision")),
        sourceFingerprint = nullableString(cursor, "source_fingerprint"),
        sourceIdentityFingerprint = nullableString(cursor, "source_identity_fingerprint"),
        sourceExternalItemId = nullableString(cursor, "source_external_item_id"),
        reconciliationStatus = runCatching {
            WatchStateReconciliationStatus.valueOf(string(cursor, "reconciliation_status"))
        }.getOrDefault(WatchStateReconciliationStatus.UNRESOLVED),
        lastPlayedAt = cursor.getLong(cursor.getColumnIndexOrThrow("last_played_at")),
        updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
    )
}

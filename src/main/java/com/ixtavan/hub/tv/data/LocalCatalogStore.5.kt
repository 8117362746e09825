package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class LocalCatalogStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DatabaseName, null, 2) {

    /**
     * Newest revision among bound cursors for the series.
     */
    private fun currentSeriesCursor(seriesId: String): SeriesCursor? = readableDatabase.rawQuery(
        "SELECT * FROM series_cursor WHERE current_series_catalog_id=? AND status='BOUND' ORDER BY revision DESC LIMIT 1",
        arrayOf(seriesId),
    ).use { if (it.moveToFirst()) readSeriesCursor(it) else null }

    internal fun initializeSeriesCursor(
        seriesId: String,
        revision: Long,
        sourceIdentityFingerprint: String? = null,
    ) {
        val current = currentSeriesCursor(seriesId)
        // An existing cursor is only replaced once its series is completed.
        if (current != null && current.state != SeriesCursorState.SERIES_COMPLETED) return
        val first = firstPlayableSeriesEpisode(seriesId) ?: return
        writeSeriesCursor(
            seriesId,
            first,
            SeriesCursorState.ACTIVE,
            SeriesCursorReason.INITIAL,
            revision,
            sourceIdentityFingerprint,
        )
    }

    internal fun recordSeriesEpisodeConsumption(
        capture: SeriesCursorConsumptionCapture,
        revision: Long,
    ) {
        val episodeId = capture.itemId
        val real = capture.realPlayingMs
        val duration = capture.durationSeconds
        val completed = capture.completed
        val descriptor = playback(episodeId) ?: return
        val item = descriptor.item
        if (item.type != "EPISODE") return
        val seriesId = descriptor.seriesId ?: return
        // Episodes with season 0 or lower are left out unless that leaves none.
        val episodes = orderedSeriesEpisodes(seriesId).filter { it.season > 0 }.ifEmpty {
            orderedSeriesEpisodes(seriesId)
        }
        val index = episodes.indexOfFirst { it.item.id == episodeId }
        if (index == -1) return
        val current = currentSeriesCursor(seriesId)
        // Converts duration to milliseconds to match realPlayingMs.
        val significant = SeriesCursorConsumptionPolicy.isSignificant(real, duration * 1000L)
        if (current == null) {
            if (!significant) return
            // Completing an episode moves to the next one; after the last episode this is null,
            // which marks the series completed and clears the episode columns. Otherwise the
            // cursor stays on this episode.
            val next = if (completed) episodes.getOrNull(index + 1) else episodes[index]
            writeSeriesCursor(
                seriesId,
                next,
                if (next == null) SeriesCursorState.SERIES_COMPLETED else SeriesCursorState.ACTIVE,
                SeriesCursorReason.SIGNIFICANT_PLAYBACK,
                revision,
                sourceIdentityFingerprint = capture.sourceIdentityFingerprint,
            )
            return
        }
        val isCurrent = current.currentEpisodeCatalogId == episodeId
        // Playback of another episode moves the cursor only when significant; the current episode
        // is always rewritten.
        if (!isCurrent && !significant) return
        val next = if (completed) episodes.getOrNull(index + 1) else episodes[index]
        writeSeriesCursor(
            seriesId,
            next,
            if (next == null) SeriesCursorState.SERIES_COMPLETED else SeriesCursorState.ACTIVE,
            if (isCurrent && completed) {
                SeriesCursorReason.CURRENT_EPISODE_COMPLETED
            } else {
                SeriesCursorReason.SIGNIFICANT_PLAYBACK
            },
            revision,
            sourceIdentityFingerprint = capture.sourceIdentityFingerprint,
        )
    }

    private fun writeSeriesCursor(
        seriesId: String,
        episode: CursorEpisode?,
        state: SeriesCursorState,
        reason: SeriesCursorReason,
        revision: Long,
        sourceIdentityFingerprint: String? = null,
    ) {
        val seriesRow = readableDatabase.rawQuery(
            "SELECT name,release_year FROM items WHERE id=? AND type='SERIES' AND generation=? LIMIT 1",
            arrayOf(seriesId, activeGeneration().toString()),
        ).use {
            // Returns from writeSeriesCursor, so nothing is written when the series is not in the
            // active generation.
            if (!it.moveToFirst()) return

            it.string("name") to it.nullableInt("release_year")
        }
        val current = currentSeriesCursor(seriesId)
        // A write must carry a strictly higher revision than the bound cursor; equal or older
        // revisions are dropped.
        if (current != null && revision <= current.revision) return
        val now = System.currentTimeMillis()
        writableDatabase.insertWithOnConflict(
            "series_cursor",
            null,
            ContentValues().apply {
                // Reuses the existing cursor id, owner and origin device, so a rewrite keeps them;
                // a fresh UUID is made only when no bound cursor exists.
                put("series_cursor_id", current?.id ?: UUID.randomUUID().toString())
                put("watch_owner_id", current?.watchOwnerId)
                put("origin_device_id", current?.originDeviceId)
                put("current_series_catalog_id", seriesId)
                put("series_title", seriesRow.first)
                put("normalized_series_title", WatchStateTitleNormalizer.normalize(seriesRow.first))
                put("release_year", seriesRow.second)
                if (episode == null) putNull("current_episode_catalog_id") else put("current_episode_catalog_id", episode.item.id)
                if (episode == null) putNull("season_number") else put("season_number", episode.season)
                if (episode == null) putNull("episode_number") else put("episode_number", episode.number)
                put("state", state.name)
                put("status", "BOUND")
                put("revision", revision)
                put("reason", reason.name)
                put("updated_at", now)
                // A null fingerprint keeps the previous one instead of clearing it.
                put(
                    "source_identity_fingerprint",
                    sourceIdentityFingerprint ?: current?.sourceIdentityFingerprint,
                )
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun playback(itemId: String): LocalPlaybackDescriptor? =
        readableDatabase.rawQuery(
            "SELECT i.*,p.position_seconds,p.duration_seconds AS progress_duration_seconds,EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite FROM items i LEFT JOIN watch_state p ON p.current_catalog_item_id=i.id AND p.reconciliation_status='BOUND' WHERE i.id=? AND i.generation=? LIMIT 1",
            arrayOf(itemId, activeGeneration().toString()),
        )
            .use { cursor ->
                if (!cursor.moveToFirst()) {
                    return null
                }

                LocalPlaybackDescriptor(
                    readItem(cursor),
                    cursor.nullableString("stream_key"),
                    cursor.nullableString("stream_extension"),
                    cursor.nullableString("direct_url_encrypted"),
                    cursor.nullableString("series_id"),
                    cursor.nullableString("season_id"),
                    cursor.nullableInt("episode_number"),
                )
            }

    // Unchecked channels come first; channels with a pending failure are rechecked after a minute,
    // all others after a day.
    fun nextLiveChannelForHealth(nowEpochMs: Long): LocalPlaybackDescriptor? {
        // One minute for channels with a pending failure and fewer than two consecutive failures;
        // the second clause covers every other checked channel with a one-day cutoff. Among due
        // channels the oldest check wins.
        val candidateCutoff = nowEpochMs - 60_000L
        val confirmedCutoff = nowEpochMs - 86_400_000L
        return readableDatabase.rawQuery(
            """
            SELECT i.id
            FROM items i
            LEFT JOIN channel_health h ON h.catalog_item_id=i.id
            WHERE i.generation=? AND i.type='LIVE_CHANNEL' AND (
              h.catalog_item_id IS NULL OR
              (h.pending_failure IS NOT NULL AND h.consecutive_failures<2 AND h.last_checked_at<=?) OR
              (NOT (h.pending_failure IS NOT NULL AND h.consecutive_failures<2) AND h.last_checked_at<=?)
            )
            ORDER BY CASE WHEN h.catalog_item_id IS NULL THEN 0 ELSE 1 END,h.last_checked_at,i.id
            LIMIT 1
            """.trimIndent(),
            arrayOf(activeGeneration().toString(), candidateCutoff.toString(), confirmedCutoff.toString()),
        ).use { if (it.moveToFirst()) it.getString(0) else null }?.let(::playback)
    }

    fun liveChannelForRepair(): LocalPlaybackDescriptor? = readableDatabase.rawQuery(
        """
        SELECT i.id
        FROM items i
        LEFT JOIN channel_health h ON h.catalog_item_id=i.id
        WHERE i.generation=? AND i.type='LIVE_CHANNEL'
        ORDER BY CASE h.health_status WHEN 'WORKING' THEN 0 WHEN 'UNTESTED' THEN 1 ELSE 2 END,i.id
        LIMIT 1
        """.trimIndent(),
        arrayOf(activeGeneration().toString()),
    ).use { if (it.moveToFirst()) it.getString(0) else null }?.let(::playback)

    fun channelHealth(itemId: String): LiveChannelHealthRecord? =
        readableDatabase.rawQuery(
            "SELECT health_status,pending_failure,consecutive_failures,last_checked_at " +
                "FROM channel_health WHERE catalog_item_id=? LIMIT 1",
            arrayOf(itemId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else LiveChannelHealthRecord(
                itemId,
                LiveChannelHealthStatus.valueOf(cursor.getString(0)),
                cursor.getString(1)?.let(LiveChannelHealthObservation::valueOf),
                cursor.getInt(2),
                cursor.getLong(3),
            )
        }

    fun isChannelOperationallyVisible(itemId: String): Boolean =
        LiveChannelHealthPolicy.isOperationallyVisible(channelHealth(itemId)?.status)

    fun easyModeLiveChannel(recommendedItemIds: List<String>): CatalogItem? {
        val generation = activeGeneration().toString()
        // Duplicates are dropped so each id gets one CASE rank, and at most 50 are used. For ids
        // [a, b, a] the ranks are a→0, b→1, anything else→2; HD still outranks this order.
        val recommended = recommendedItemIds.distinct().take(50)
        val recommendedId = recommended.takeIf(List<String>::isNotEmpty)?.let { values ->
            val order =
                "CASE i.id ${values.indices.joinToString(" ") { "WHEN ? THEN $it" }} ELSE ${values.size} END"
            // Recommended ids are bound twice, first for the IN list and then for the CASE
            // ranking, so the argument array is the generation followed by the ids repeated in
            // that order.
            readableDatabase.rawQuery(
                "SELECT i.id FROM items i LEFT JOIN categories c ON c.id=i.category_id AND c.generation=i.generation WHERE " +
                    "${easyModeEligibilitySql()} AND i.id IN (${placeholders(values)}) " +
                    "ORDER BY i.is_hd DESC,$order,i.name COLLATE NOCASE,i.id LIMIT 1",
                (listOf(generation) + values + values).toTypedArray(),
            ).use { if (it.moveToFirst()) it.getString(0) else null }
        }
        // Used when no ids were given or none of them is eligible.
        val selectedId = recommendedId ?: readableDatabase.rawQuery(
            "SELECT i.id FROM items i LEFT JOIN categories c ON c.id=i.category_id AND c.generation=i.generation WHERE " +
                "${easyModeEligibilitySql()} ORDER BY i.is_hd DESC,i.name COLLATE NOCASE,i.id LIMIT 1",
            arrayOf(generation),
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        // Null when no channel is eligible.
        return selectedId?.let(::playback)?.item
    }
}

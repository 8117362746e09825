package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

internal class LocalCatalogStore(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {
    private companion object {
        fun createChannelHealthTable(db: SQLiteDatabase) {
            // last_checked_at defaults to 0, so a row that was never checked compares older than
            // any real timestamp in the (health_status,last_checked_at) index.
            db.execSQL("CREATE TABLE IF NOT EXISTS channel_health(catalog_item_id TEXT PRIMARY KEY, health_status TEXT NOT NULL DEFAULT 'UNTESTED', pending_failure TEXT, consecutive_failures INTEGER NOT NULL DEFAULT 0, last_checked_at INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channel_health_scan ON channel_health(health_status,last_checked_at)")
        }
        /**
         * The DELETE keeps only the newest BOUND row per catalog item, by higher revision and then
         * later updated_at. It must run before the unique BOUND index is created, because that
         * index cannot be built while duplicates exist.
         */
        fun createWatchStateTable(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS watch_state(watch_state_id TEXT PRIMARY KEY, watch_owner_id TEXT, origin_device_id TEXT, content_type TEXT NOT NULL, current_catalog_item_id TEXT, current_stream_key TEXT, canonical_title TEXT NOT NULL, normalized_title TEXT NOT NULL, release_year INTEGER, series_title TEXT, normalized_series_title TEXT, season_number INTEGER, episode_number INTEGER, episode_title TEXT, duration_seconds INTEGER NOT NULL, position_seconds INTEGER NOT NULL, completed INTEGER NOT NULL, action TEXT NOT NULL, revision INTEGER NOT NULL, source_fingerprint TEXT, source_identity_fingerprint TEXT, source_external_item_id TEXT, reconciliation_status TEXT NOT NULL, last_played_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)"); db.execSQL("DELETE FROM watch_state WHERE reconciliation_status='BOUND' AND current_catalog_item_id IS NOT NULL AND EXISTS (SELECT 1 FROM watch_state AS newer WHERE newer.reconciliation_status='BOUND' AND newer.current_catalog_item_id=watch_state.current_catalog_item_id AND (newer.revision>watch_state.revision OR (newer.revision=watch_state.revision AND newer.updated_at>watch_state.updated_at)))"); db.execSQL("CREATE INDEX IF NOT EXISTS idx_watch_state_current_item ON watch_state(current_catalog_item_id,reconciliation_status)"); db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_watch_state_one_bound_item ON watch_state(current_catalog_item_id) WHERE current_catalog_item_id IS NOT NULL AND reconciliation_status='BOUND'"); db.execSQL("CREATE INDEX IF NOT EXISTS idx_watch_state_continue ON watch_state(reconciliation_status,completed,last_played_at)") }
        /**
         * The partial unique index allows at most one BOUND cursor per series catalog id. Rows
         * with a null id or another status are not limited.
         */
        fun createSeriesCursorTable(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS series_cursor(series_cursor_id TEXT PRIMARY KEY, watch_owner_id TEXT, origin_device_id TEXT, current_series_catalog_id TEXT, series_title TEXT NOT NULL, normalized_series_title TEXT NOT NULL, release_year INTEGER, current_episode_catalog_id TEXT, season_number INTEGER, episode_number INTEGER, state TEXT NOT NULL, status TEXT NOT NULL, revision INTEGER NOT NULL, reason TEXT NOT NULL, updated_at INTEGER NOT NULL, source_identity_fingerprint TEXT)"); db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_series_cursor_bound_series ON series_cursor(current_series_catalog_id) WHERE current_series_catalog_id IS NOT NULL AND status='BOUND'"); db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cursor_identity ON series_cursor(normalized_series_title,release_year,status)") }
        /**
         * Inserts one BOUND cursor per SERIES item of the active generation, skipping series with
         * no episodes or no resolvable frontier.
         */
        fun migrateSeriesCursors(db: SQLiteDatabase) {
            // If meta has no active_generation row, generation "0" is used.
            val generation = db.rawQuery("SELECT value FROM meta WHERE key='active_generation'", null).use { if (it.moveToFirst()) it.getString(0) else "0" }
            val series = db.rawQuery("SELECT id,name,release_year FROM items WHERE type='SERIES' AND generation=?", arrayOf(generation)).use { cursor -> buildList { while (cursor.moveToNext()) add(listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2))) } }
            val now = System.currentTimeMillis()
            for ((id, title, yearText) in series) {
                // A release year that is null or not numeric is stored as null.
                val year = yearText?.toIntOrNull()
                val episodes = legacyNarrativeEpisodes(db, id, generation)
                if (episodes.isEmpty()) continue
                val target = NarrativeFrontierResolver.resolve(episodes) ?: continue
                // The revision is the current time in milliseconds. Episode columns are set only
                // for an EpisodeTarget. Reason MIGRATION marks the row for
                // repairLegacySeriesCursors.
                db.insert("series_cursor", null, android.content.ContentValues().apply { put("series_cursor_id", UUID.randomUUID().toString()); put("current_series_catalog_id", id); put("series_title", title); put("normalized_series_title", WatchStateTitleNormalizer.normalize(title)); put("release_year", year); if (target is NarrativeFrontierResolver.Result.EpisodeTarget) { put("current_episode_catalog_id", target.episode.id); put("season_number", target.episode.seasonNumber); put("episode_number", target.episode.episodeNumber) }; put("state", if (target == NarrativeFrontierResolver.Result.SeriesCompleted) "SERIES_COMPLETED" else "ACTIVE"); put("status", "BOUND"); put("revision", now); put("reason", "MIGRATION"); put("updated_at", now) })
            }
        }
        fun repairLegacySeriesCursors(db: SQLiteDatabase) {
            val generation = db.rawQuery("SELECT value FROM meta WHERE key='active_generation'", null).use { if (it.moveToFirst()) it.getString(0) else "0" }
            val now = System.currentTimeMillis()
            // Repair revisions start above the highest existing revision, so every repaired row
            // outranks all current rows.
            var nextRevision = db.rawQuery("SELECT COALESCE(MAX(revision),0) FROM series_cursor", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }
            // The update sets reason to MIGRATION_REPAIR, so a repaired row no longer matches this
            // query on a later run.
            val cursors = db.rawQuery("SELECT series_cursor_id,current_series_catalog_id,reason,season_number,episode_number FROM series_cursor WHERE status='BOUND' AND reason='MIGRATION'", null)
            cursors.use { cursor -> while (cursor.moveToNext()) {
                val cursorId = cursor.string("series_cursor_id"); val seriesId = cursor.nullableString("current_series_catalog_id") ?: continue
                // A null season or episode counts as 0, so any resolved episode target is ahead of
                // it.
                val storedSeason = cursor.nullableInt("season_number") ?: 0; val storedEpisode = cursor.nullableInt("episode_number") ?: 0
                val targetResult = NarrativeFrontierResolver.resolve(legacyNarrativeEpisodes(db, seriesId, generation)) ?: continue
                val target = targetResult as? NarrativeFrontierResolver.Result.EpisodeTarget
                // A completed series maps to Int.MAX_VALUE, placing it past any stored position.
                // For a stored S2E5, target S2E6 updates, while S2E5 or S1E9 is skipped.
                val season = target?.episode?.seasonNumber ?: Int.MAX_VALUE; val episode = target?.episode?.episodeNumber ?: Int.MAX_VALUE
                // Only move a cursor forward: skip when the resolved frontier is not past the stored position.
                if (season < storedSeason || (season == storedSeason && episode <= storedEpisode)) continue
                // Each updated row gets its own, strictly increasing revision.
                nextRevision += 1L
                // For a completed series the episode id is cleared, but the stored season and
                // episode numbers are left as they are.
                db.update("series_cursor", ContentValues().apply { if (target == null) { putNull("current_episode_catalog_id"); put("state", "SERIES_COMPLETED") } else { put("current_episode_catalog_id", target.episode.id); put("season_number", season); put("episode_number", episode); put("state", "ACTIVE") }; put("reason", "MIGRATION_REPAIR"); put("revision", nextRevision); put("updated_at", now) }, "series_cursor_id=?", arrayOf(cursorId))
            } }
        }
        // Season 0 episodes are dropped unless the series has nothing else.
        fun legacyNarrativeEpisodes(db: SQLiteDatabase, seriesId: String, generation: String) = db.rawQuery(
            "SELECT i.id,s.number,i.episode_number,COALESCE(w.completed,0),COALESCE(w.position_seconds,0) FROM items i JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation LEFT JOIN watch_state w ON w.current_catalog_item_id=i.id AND w.reconciliation_status='BOUND' WHERE i.series_id=? AND i.type='EPISODE' AND i.generation=? ORDER BY CASE WHEN s.number=0 THEN 1 ELSE 0 END,s.number,i.episode_number,i.id",
            arrayOf(seriesId, generation)
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(NarrativeFrontierResolver.Episode(cursor.string("id"), cursor.int("number"), cursor.int("episode_number"), cursor.getInt(3) == 1, cursor.getInt(4))) } }.let { episodes -> episodes.filter { it.seasonNumber != 0 }.ifEmpty { episodes } }
    }
}

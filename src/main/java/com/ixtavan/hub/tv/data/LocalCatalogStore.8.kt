package com.ixtavan.hub.tv.data

import android.content.Context
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ixtavan.hub.tv.data.security.AdultContentDescriptor
import com.ixtavan.hub.tv.data.security.AdultContentPolicy
import java.io.File

class LocalCatalogStore(
    private val context: Context,
) : SQLiteOpenHelper(
    context.applicationContext,
    "ixtavan_catalog.db",
    null,
    3,
) {
    private val databaseFile = context.getDatabasePath(databaseName)

    class CatalogWriter(
        private val db: SQLiteDatabase,
        private val generation: Long,
        private val storageGuard: () -> Unit = {},
    ) {
        var writeOperations = 0
            private set
        private var writesSinceStorageCheck = 0
        private val adultPolicy = AdultContentPolicy()
        private val adultCategoryIds = HashSet<String>()
        private val categoryOrders = HashMap<String, Int>()
        private val nextCategoryOrder = HashMap<String, Int>()

        // Rounds up, so a partial batch counts as one: 0 writes give 0, 128 give 1, and 129 give
        // 2.
        val batchesWritten: Int
            get() = (writeOperations + BATCH_SIZE - 1) / BATCH_SIZE

        fun databaseBytes(): Long =
            logicalDatabaseBytes(db)

        // Called only after a successful insert. The storage guard runs once every BATCH_SIZE
        // counted writes, not on every row.
        private fun checkStoragePeriodically() {
            writeOperations += 1
            writesSinceStorageCheck += 1

            // The counter resets before the guard runs, so if the guard throws, the next check
            // still waits another full batch.
            if (writesSinceStorageCheck >= BATCH_SIZE) {
                writesSinceStorageCheck = 0
                storageGuard()
            }
        }

        fun category(
            id: String,
            type: String,
            name: String,
            sortOrder: Int? = null,
            isAdult: Boolean? = null,
            replaceExisting: Boolean = true,
        ) {
            // An unrecognised type drops the category silently and is not counted as a write.
            val normalizedType = CatalogCategoryType
                .fromSourceValue(type)
                ?.storageValue
                ?: return
            val normalizedName = name.take(180)
            // An automatic order is fixed per type and id. Repeating a category keeps its first
            // slot, and each type numbers from 0 on its own.
            val resolvedSortOrder = sortOrder ?: categoryOrders.getOrPut("$normalizedType:$id") {
                val next = nextCategoryOrder[normalizedType] ?: 0
                nextCategoryOrder[normalizedType] = next + 1
                next
            }
            // An explicit order pushes later automatic ones past it. For example, an explicit 10
            // makes the next new category of that type get 11.
            nextCategoryOrder[normalizedType] =
                maxOf(nextCategoryOrder[normalizedType] ?: 0, resolvedSortOrder + 1)
            // The adult state is remembered by category id so later items in that category inherit
            // it. Categories must therefore be written before their items. Rewriting a category as
            // non-adult clears the inherited flag for items written afterwards.
            val resolvedAdult = isAdult == true ||
                adultPolicy.isAdult(AdultContentDescriptor(id, null, normalizedName))

            if (resolvedAdult) {
                adultCategoryIds += id
            } else {
                adultCategoryIds -= id
            }

            val values = ContentValues().apply {
                put("id", id)
                put("type", normalizedType)
                put("name", normalizedName)
                put("sort_order", resolvedSortOrder)
                put("is_adult", if (resolvedAdult) 1 else 0)
                put("generation", generation)
            }

            // REPLACE deletes the conflicting row and inserts the new one. IGNORE keeps the
            // existing row and makes the insert return -1.
            val conflictAlgorithm = if (replaceExisting) {
                SQLiteDatabase.CONFLICT_REPLACE
            } else {
                SQLiteDatabase.CONFLICT_IGNORE
            }

            val insertedRow = db.insertWithOnConflict(
                "categories",
                null,
                values,
                conflictAlgorithm,
            )
            // A negative row id means the row was ignored or failed, so it is not counted toward
            // writeOperations or the storage check.
            if (insertedRow >= 0L) {
                checkStoragePeriodically()
            }
        }

        fun season(
            id: String,
            seriesId: String,
            number: Int,
            name: String,
            replaceExisting: Boolean = true,
        ) {
            val values = ContentValues().apply {
                put("id", id)
                put("series_id", seriesId)
                put("number", number)
                put("name", name.take(180))
                put("generation", generation)
            }

            val conflictAlgorithm = if (replaceExisting) {
                SQLiteDatabase.CONFLICT_REPLACE
            } else {
                SQLiteDatabase.CONFLICT_IGNORE
            }

            val insertedRow = db.insertWithOnConflict(
                "seasons",
                null,
                values,
                conflictAlgorithm,
            )
            if (insertedRow >= 0L) {
                checkStoragePeriodically()
            }
        }

        fun item(
            id: String,
            type: String,
            categoryId: String?,
            name: String,
            description: String? = null,
            posterUrl: String? = null,
            backdropUrl: String? = null,
            logoUrl: String? = null,
            releaseYear: Int? = null,
            rating: String? = null,
            durationSeconds: Int? = null,
            streamKey: String? = null,
            streamExtension: String? = null,
            encryptedDirectUrl: String? = null,
            seriesId: String? = null,
            seasonId: String? = null,
            episodeNumber: Int? = null,
            isAdult: Boolean? = null,
            playbackProfile: String? = null,
            replaceExisting: Boolean = true,
        ) {
            // An unrecognised item type is skipped without a write, like in category().
            val normalizedType = normalizedCatalogItemType(type) ?: return
            val normalizedPlaybackProfile = CatalogPlaybackProfile.resolve(
                type = normalizedType,
                storedProfile = playbackProfile,
            )
            val normalizedName = name.take(240)
            // An item is adult if the caller says so, if its category was marked adult earlier in
            // this writer, or if the policy matches its id, title or rating.
            val resolvedAdult = isAdult == true ||
                categoryId in adultCategoryIds ||
                adultPolicy.isAdult(
                    AdultContentDescriptor(
                        categoryId = categoryId,
                        itemId = id,
                        title = normalizedName,
                        rating = rating,
                    ),
                )

            val values = ContentValues().apply {
                put("id", id)
                put("type", normalizedType)
                put("playback_profile", normalizedPlaybackProfile.name)
                put("category_id", categoryId)
                put("name", normalizedName)
                put("description", description?.take(2_000))
                put("poster_url", posterUrl)
                put("backdrop_url", backdropUrl)
                put("logo_url", logoUrl)
                put("release_year", releaseYear)
                put("rating", rating?.take(40))
                put("duration_seconds", durationSeconds)
                put("stream_key", streamKey)
                put("stream_extension", streamExtension)
                put("direct_url_encrypted", encryptedDirectUrl)
                put("series_id", seriesId)
                put("season_id", seasonId)
                put("episode_number", episodeNumber)
                put("is_hd", if (HdChannelCategory.matchesItem(normalizedType, normalizedName)) 1 else 0)
                put("is_adult", if (resolvedAdult) 1 else 0)
                put("generation", generation)
            }

            val conflictAlgorithm = if (replaceExisting) {
                SQLiteDatabase.CONFLICT_REPLACE
            } else {
                SQLiteDatabase.CONFLICT_IGNORE
            }

            val insertedRow = db.insertWithOnConflict(
                "items",
                null,
                values,
                conflictAlgorithm,
            )
            if (insertedRow >= 0L) {
                checkStoragePeriodically()
            }
        }

        private companion object {
            const val BATCH_SIZE = 128
        }
    }

    private fun activeGeneration(): Long =
        meta("active_generation").toLongOrNull() ?: 0L

    private fun sourceVersion(): Int =
        meta("source_version").toIntOrNull() ?: 0

    private fun synchronizedAt(): Long =
        meta("synchronized_at").toLongOrNull() ?: 0L

    /**
     * A missing key reads as "0", so the numeric getters fall back to 0. A non-numeric stored
     * value also falls back to 0.
     */
    private fun meta(key: String): String =
        readableDatabase.rawQuery(
            "SELECT value FROM meta WHERE key=?",
            arrayOf(key),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else "0"
        }

    /**
     * Counts only rows stamped with the given generation.
     */
    private fun count(db: SQLiteDatabase, table: String, generation: Long): Int =
        db.rawQuery(
            "SELECT COUNT(*) FROM $table WHERE generation=?",
            arrayOf(generation.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    private fun tableCount(table: String): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $table", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * Non-live items always pass. A live channel is hidden once any health row reports a black
     * screen or no response. itemAlias must match the alias used in the surrounding query.
     */
    private fun operationalLiveVisibilitySql(itemAlias: String = "i"): String =
        "($itemAlias.type<>'LIVE_CHANNEL' OR NOT EXISTS(" +
                "SELECT 1 FROM channel_health operational_health " +
                "WHERE operational_health.catalog_item_id=$itemAlias.id " +
                "AND operational_health.health_status IN ('BLACK_SCREEN','NO_RESPONSE')" +
                "))"

    /**
     * Expects one bound argument, the generation, and an items alias i joined to a categories
     * alias c. A missing category counts as non-adult. An empty stream key or URL counts as
     * absent.
     */
    private fun easyModeEligibilitySql(): String =
        "i.generation=? AND i.type='LIVE_CHANNEL' AND i.is_adult=0 AND COALESCE(c.is_adult,0)=0 " +
                "AND (NULLIF(i.stream_key,'') IS NOT NULL OR NULLIF(i.direct_url_encrypted,'') IS NOT NULL) " +
                "AND ${operationalLiveVisibilitySql()}"

    private fun readItems(cursor: Cursor): List<CatalogItem> =
        buildList {
            while (cursor.moveToNext()) {
                add(readItem(cursor))
            }
        }

    private fun readItem(cursor: Cursor): CatalogItem {
        val position = cursor.nullableInt("position_seconds")
        val duration = cursor.nullableInt("progress_duration_seconds")
        val type = cursor.string("type")

        return CatalogItem(
            id = cursor.string("id"),
            type = type,
            name = cursor.string("name"),
            description = cursor.nullableString("description"),
            posterUrl = cursor.nullableString("poster_url"),
            backdropUrl = cursor.nullableString("backdrop_url"),
            logoUrl = cursor.nullableString("logo_url"),
            releaseYear = cursor.nullableInt("release_year"),
            rating = cursor.nullableString("rating"),
            durationSeconds = cursor.nullableInt("duration_seconds"),
            positionSeconds = position,
            progressDurationSeconds = duration,
            progressPercent = if (position != null && duration != null && duration > 0) {
                ((position * 100) / duration).coerceIn(0, 100)
            } else {
                null
            },
            isFavorite = cursor.nullableInt("is_favorite") == 1,
            isAdult = cursor.nullableInt("is_adult") == 1,
            playbackProfile = CatalogPlaybackProfile.resolve(
                type = cursor.string("type"),
                storedProfile = cursor.nullableString("playback_profile"),
            ),
            continueSeasonNumber = cursor.nullableInt("continue_season_number"),
            continueEpisodeNumber = cursor.nullableInt("continue_episode_number"),
        )
    }

    /**
     * Takes the text after the last colon, so "x:12" gives 12. An id without a colon is parsed
     * whole, and a non-number gives null.
     */
    private fun episodeEpisodeNumber(id: String): Int? =
        id.substringAfterLast(':').toIntOrNull()

    private fun setMeta(
        db: SQLiteDatabase,
        key: String,
        value: String,
    ) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // meta is a key-value table, so writing a key again replaces its value.
        db.insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * These are the main file plus SQLite's rollback-journal, write-ahead-log and shared-memory
     * siblings.
     */
    private fun databaseCompanionFiles(): List<File> = listOf(
        databaseFile,
        File("${databaseFile.path}-journal"),
        File("${databaseFile.path}-wal"),
        File("${databaseFile.path}-shm"),
    )

    private companion object {
        fun sourceExternalItemId(
            sourceType: String?,
            contentType: String,
            streamKey: String?,
        ): String? {
            // A blank key or any source other than XTREAM yields no external id. For example,
            // XTREAM, MOVIE and "55" give "xtream:movie:55".
            val key = streamKey?.takeUnless { it.isBlank() } ?: return null
            if (sourceType != "XTREAM") return null
            return when (contentType) {
                "LIVE_CHANNEL" -> "xtream:live:$key"
                "MOVIE" -> "xtream:movie:$key"
                "SERIES" -> "xtream:series:$key"
                "EPISODE" -> "xtream:episode:$key"
                else -> null
            }
        }

        fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
            db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor.string("name") else null }
                    .any { it == column }
            }
    }
}

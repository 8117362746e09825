package com.ixtavan.hub.tv.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import com.ixtavan.hub.tv.player.PlayerRuntimePolicy
import java.io.File

class LocalCatalogStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION) {
    private val databaseFile = context.applicationContext.getDatabasePath(DATABASE_NAME)

    /**
     * WAL lets readers keep reading the active generation while replaceCatalog holds a write
     * transaction for the next one.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE categories(id TEXT NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0, is_adult INTEGER NOT NULL DEFAULT 0, generation INTEGER NOT NULL, PRIMARY KEY(id,generation))")
        db.execSQL("CREATE INDEX idx_categories_page ON categories(generation,type,sort_order,name)")
        db.execSQL("CREATE TABLE seasons(id TEXT NOT NULL, series_id TEXT NOT NULL, number INTEGER NOT NULL, name TEXT NOT NULL, generation INTEGER NOT NULL, PRIMARY KEY(id,generation))")
        db.execSQL("CREATE INDEX idx_seasons_series ON seasons(generation,series_id,number)")
        db.execSQL("CREATE TABLE items(id TEXT NOT NULL, type TEXT NOT NULL, playback_profile TEXT NOT NULL DEFAULT 'LIVE', category_id TEXT, name TEXT NOT NULL, description TEXT, poster_url TEXT, backdrop_url TEXT, logo_url TEXT, release_year INTEGER, rating TEXT, duration_seconds INTEGER, stream_key TEXT, stream_extension TEXT, direct_url_encrypted TEXT, series_id TEXT, season_id TEXT, episode_number INTEGER, is_hd INTEGER NOT NULL DEFAULT 0, is_adult INTEGER NOT NULL DEFAULT 0, generation INTEGER NOT NULL, PRIMARY KEY(id,generation))")
        db.execSQL("CREATE INDEX idx_items_page ON items(generation,type,category_id,name)")
        db.execSQL("CREATE INDEX idx_items_hd ON items(generation,type,is_hd,name)")
        db.execSQL("CREATE INDEX idx_items_recommendation ON items(generation,type,is_adult,id)")
        db.execSQL("CREATE INDEX idx_items_series ON items(generation,series_id,season_id,episode_number)")
        db.execSQL("CREATE TABLE favorites(item_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL)")
        createWatchStateTable(db)
        createSeriesCursorTable(db)
        createChannelHealthTable(db)
        // A generation of 0 means no catalog, and rollbackCatalog treats a previous generation of
        // 0 as nothing to restore.
        setMeta(db, "active_generation", "0")
        setMeta(db, "previous_generation", "0")
        setMeta(db, "source_version", "0")
        setMeta(db, "previous_source_version", "0")
        setMeta(db, "synchronized_at", "0")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Steps are cumulative, so a database at version 1 runs every block in order. Each
        // backfill runs before its index is built.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE items ADD COLUMN is_hd INTEGER NOT NULL DEFAULT 0")
            backfillHdFlags(db)
            db.execSQL("CREATE INDEX idx_items_hd ON items(generation,type,is_hd,name)")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE categories ADD COLUMN is_adult INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE items ADD COLUMN is_adult INTEGER NOT NULL DEFAULT 0")
            backfillAdultFlags(db)
            db.execSQL("CREATE INDEX idx_items_recommendation ON items(generation,type,is_adult,id)")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE items ADD COLUMN playback_profile TEXT NOT NULL DEFAULT 'LIVE'")
            db.execSQL("UPDATE items SET playback_profile='VOD' WHERE type IN ('MOVIE','SERIES','EPISODE')")
        }
        if (oldVersion < 5) createChannelHealthTable(db)
        if (oldVersion < 6) {
            createWatchStateTable(db)
            migrateLegacyProgress(db)
        }
        if (oldVersion < 7) {
            createWatchStateTable(db)
            db.execSQL("DROP TABLE IF EXISTS progress")
        }
        if (oldVersion < 8) {
            createSeriesCursorTable(db)
            migrateSeriesCursors(db)
        }
        if (oldVersion < 9) repairLegacySeriesCursors(db)
        if (oldVersion < 10) {
            // Each column is added only if absent, because ALTER TABLE ADD COLUMN fails on a
            // duplicate column name.
            if (!hasColumn(db, "watch_state", "source_identity_fingerprint")) {
                db.execSQL("ALTER TABLE watch_state ADD COLUMN source_identity_fingerprint TEXT")
            }
            if (!hasColumn(db, "watch_state", "source_external_item_id")) {
                db.execSQL("ALTER TABLE watch_state ADD COLUMN source_external_item_id TEXT")
            }
            if (!hasColumn(db, "series_cursor", "source_identity_fingerprint")) {
                db.execSQL("ALTER TABLE series_cursor ADD COLUMN source_identity_fingerprint TEXT")
            }
        }
    }

    fun clearAll() {
        val db = writableDatabase
        db.beginTransaction()
        // meta is emptied and reseeded with the same defaults as onCreate in one transaction, so
        // readers never see it without keys.
        try { db.execSQL("DELETE FROM favorites"); db.execSQL("DELETE FROM watch_state"); db.execSQL("DELETE FROM series_cursor"); db.execSQL("DELETE FROM channel_health"); db.execSQL("DELETE FROM items"); db.execSQL("DELETE FROM seasons"); db.execSQL("DELETE FROM categories"); db.execSQL("DELETE FROM meta"); setMeta(db, "active_generation", "0"); setMeta(db, "previous_generation", "0"); setMeta(db, "source_version", "0"); setMeta(db, "previous_source_version", "0"); setMeta(db, "synchronized_at", "0"); db.setTransactionSuccessful() } finally { db.endTransaction() }
    }

    /**
     * Only the active generation counts, because rows of the previous generation are kept for
     * rollback.
     */
    fun hasCatalog(): Boolean = readableDatabase.rawQuery("SELECT 1 FROM items WHERE generation=? LIMIT 1", arrayOf(activeGeneration().toString())).use { it.moveToFirst() }

    fun hasType(type: String): Boolean = readableDatabase.rawQuery("SELECT 1 FROM items WHERE generation=? AND type=? LIMIT 1", arrayOf(activeGeneration().toString(), type)).use { it.moveToFirst() }

    @Throws(CatalogStorageException::class)
    fun requireStorageForSync(
        transferBudgetBytes: Int,
        bootstrap: Boolean,
        maxTransientStorageBytes: Long? = null,
    ) {
        val usedBytes = storageUsageBytes()
        // Falls back to the file itself when it has no parent directory.
        val availableBytes = (databaseFile.parentFile ?: databaseFile).usableSpace
        val requiredReserve = if (maxTransientStorageBytes != null) {
            if (usedBytes > maxTransientStorageBytes) {
                throw CatalogStorageException(
                    CatalogStorageFailureReason.CATALOG_DATABASE_LIMIT,
                    "A base atual excede o limite seguro para uma nova geração. A lista atual foi mantida.",
                )
            }
            // Example: with a 96 MiB limit and 80 MiB used, the work limit is 16 MiB. A budget of
            // 8 MiB then requires 8 + 64 = 72 MiB free.
            val transientWorkLimit = maxTransientStorageBytes - usedBytes
            // Work budget plus a fixed 64 MiB reserve.
            minOf(transientWorkLimit, transferBudgetBytes.toLong()) +
                67_108_864L
        } else if (bootstrap) {
            // 32 MiB for the first import.
            33_554_432L
        } else {
            PlayerRuntimePolicy.requiredFreeStorage(transferBudgetBytes, usedBytes)
        }
        if (availableBytes < requiredReserve) {
            throw CatalogStorageException(
                CatalogStorageFailureReason.INSUFFICIENT_STORAGE,
                "Espaço interno insuficiente para atualizar a lista. A lista atual foi mantida.",
            )
        }
    }

    /**
     * Files that do not exist count as zero bytes.
     */
    fun storageUsageBytes(): Long = databaseCompanionFiles().sumOf { file -> file.takeIf(File::exists)?.length() ?: 0L }

    fun databaseBytes(): Long = logicalDatabaseBytes(readableDatabase)

    @Throws(CatalogStorageException::class)
    fun replaceCatalog(
        sourceVersion: Int,
        enforceStorageLimit: Boolean = false,
        maxDatabaseBytes: Long = 100_663_296L,
        maxTransientStorageBytes: Long = 100_663_296L,
        preserveChannelHealth: Boolean = false,
        populate: (CatalogWriter) -> Unit,
    ): LocalCatalogStats {
        val db = writableDatabase
        val current = activeGeneration()
        val currentVersion = sourceVersion()
        val currentItems = count(readableDatabase, "items", current)
        // The wall clock is used as the generation id, raised to at least current + 1 so it always
        // moves forward, even if the clock was set back.
        val next = System.currentTimeMillis().coerceAtLeast(current + 1)
        db.beginTransactionNonExclusive()
        try {
            // Clears any rows already tagged with the next id before populating.
            db.delete("categories", "generation=?", arrayOf(next.toString()))
            db.delete("items", "generation=?", arrayOf(next.toString()))
            db.delete("seasons", "generation=?", arrayOf(next.toString()))
            populate(CatalogWriter(db, next) {
                // Storage guard the writer can run while the import is in progress.
                if (enforceStorageLimit && storageUsageBytes() > maxTransientStorageBytes) {
                    throw CatalogStorageException(
                        CatalogStorageFailureReason.CATALOG_DATABASE_LIMIT,
                        "A lista excedeu o limite seguro de armazenamento. A versão anterior foi mantida.",
                    )
                }
                if (
                    enforceStorageLimit &&
                    (databaseFile.parentFile ?: databaseFile).usableSpace < 67_108_864L
                ) {
                    throw CatalogStorageException(
                        CatalogStorageFailureReason.INSUFFICIENT_STORAGE,
                        "O armazenamento interno ficou sem espaço seguro. A lista anterior foi mantida.",
                    )
                }
            })
            val newItems = count(db, "items", next)
            // Throwing before setTransactionSuccessful rolls back every write, so the active
            // generation stays in place.
            check(newItems > 0) { "A fonte não retornou conteúdo válido." }
            // Reject an update of the same source that shrinks a large list to under a quarter.
            check(sourceVersion != currentVersion || currentItems < 100 || newItems >= currentItems / 4) { "A atualização retornou muito menos conteúdo que a lista atual." }
            setMeta(db, "previous_generation", current.toString())
            setMeta(db, "previous_source_version", currentVersion.toString())
            setMeta(db, "active_generation", next.toString())
            setMeta(db, "source_version", sourceVersion.toString())
            setMeta(db, "synchronized_at", System.currentTimeMillis().toString())
            if (!preserveChannelHealth) {
                // A new source wipes all health rows. The same source keeps only rows whose
                // channel still exists in the next generation.
                if (sourceVersion != currentVersion) db.delete("channel_health", null, null)
                else db.execSQL(
                    "DELETE FROM channel_health WHERE catalog_item_id NOT IN " +
                        "(SELECT id FROM items WHERE generation=? AND type='LIVE_CHANNEL')",
                    arrayOf<Any>(next),
                )
            }
            // Keeps exactly two generations, the new one and the one it replaces, so
            // rollbackCatalog has something to restore.
            db.delete("categories", "generation<>? AND generation<>?", arrayOf(next.toString(), current.toString()))
            db.delete("items", "generation<>? AND generation<>?", arrayOf(next.toString(), current.toString()))
            db.delete("seasons", "generation<>? AND generation<>?", arrayOf(next.toString(), current.toString()))
            // Measured after old generations are pruned, so only the kept data counts toward the
            // limit.
            if (enforceStorageLimit && logicalDatabaseBytes(db) > maxDatabaseBytes) {
                throw CatalogStorageException(
                    CatalogStorageFailureReason.CATALOG_DATABASE_LIMIT,
                    "A lista excedeu o limite seguro do banco local. A versão anterior foi mantida.",
                )
            }
            db.setTransactionSuccessful()
            return LocalCatalogStats(count(db, "categories", next), newItems, sourceVersion, System.currentTimeMillis())
        } catch (error: SQLiteFullException) {
            throw CatalogStorageException(
                CatalogStorageFailureReason.INSUFFICIENT_STORAGE,
                "O armazenamento interno ficou sem espaço. A lista anterior foi mantida.",
                error,
            )
        } catch (error: SQLiteDiskIOException) {
            throw CatalogStorageException(
                CatalogStorageFailureReason.INSUFFICIENT_STORAGE,
                "Não foi possível gravar a lista com segurança. A lista anterior foi mantida.",
                error,
            )
        } finally {
            db.endTransaction()
        }
    }

    internal fun repairHistorySnapshot(): LocalRepairHistorySnapshot = LocalRepairHistorySnapshot(
        tableCount("watch_state"),
        tableCount("series_cursor"),
        tableCount("favorites"),
        tableCount("channel_health"),
    )

    fun rollbackCatalog(): Boolean {
        // A missing or unparsable value counts as no previous generation.
        val previous = meta("previous_generation").toLongOrNull() ?: 0L
        if (previous == 0L || count(readableDatabase, "items", previous) == 0) return false
        val current = activeGeneration(); val currentVersion = sourceVersion(); val restoredVersion = meta("previous_source_version").toIntOrNull() ?: 0
        writableDatabase.beginTransaction()
        // Swaps the active and previous generations, so a second rollback returns to the
        // generation that was active before.
        try { setMeta(writableDatabase, "active_generation", previous.toString()); setMeta(writableDatabase, "source_version", restoredVersion.toString()); setMeta(writableDatabase, "previous_generation", current.toString()); setMeta(writableDatabase, "previous_source_version", currentVersion.toString()); setMeta(writableDatabase, "synchronized_at", System.currentTimeMillis().toString()); writableDatabase.setTransactionSuccessful() } finally { writableDatabase.endTransaction() }
        return true
    }

    fun replaceSeries(seriesId: String, populate: (CatalogWriter) -> Unit) {
        val db = writableDatabase
        // Episodes and seasons are rewritten in place in the active generation. If the check below
        // fails, the transaction rolls back and the deleted rows come back.
        db.beginTransaction()
        try {
            val generation = activeGeneration()
            db.delete("items", "series_id=? AND type='EPISODE' AND generation=?", arrayOf(seriesId, generation.toString()))
            db.delete("seasons", "series_id=? AND generation=?", arrayOf(seriesId, generation.toString()))
            populate(CatalogWriter(db, activeGeneration()))
            check(hasPlayableSeriesEpisode(db, seriesId, generation)) { "A série não retornou episódios reproduzíveis." }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    internal fun hasPlayableSeriesEpisode(seriesId: String): Boolean {
        return hasPlayableSeriesEpisode(readableDatabase, seriesId, activeGeneration())
    }

    private companion object {
        const val DATABASE_NAME = "ixtavan-local-catalog.db"
        const val DATABASE_VERSION = 10
        const val MAX_RECOMMENDED_CHANNELS = 50
    }
}

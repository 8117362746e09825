package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.ixtavan.hub.tv.data.security.AdultContentDescriptor
import com.ixtavan.hub.tv.data.security.AdultContentPolicy
import java.util.UUID

class LocalCatalogStore(context: Context) {
    private data class CursorEpisode(val item: CatalogItem, val season: Int, val number: Int)

    private data class WatchMetadata(
        val contentType: String,
        val title: String,
        val normalizedTitle: String,
        val releaseYear: Int?,
        val streamKey: String?,
        val seriesTitle: String?,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
        val episodeTitle: String?
    )

    private companion object {
        fun migrateLegacyProgress(db: SQLiteDatabase) {
            val now = System.currentTimeMillis()
            // Without an active_generation row, progress is joined against generation "0".
            val generation = db.rawQuery("SELECT value FROM meta WHERE key='active_generation'", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else "0"
            }
            db.rawQuery(
                """
                SELECT p.item_id,p.position_seconds,p.duration_seconds,p.completed,p.updated_at,
                       i.type,i.name,i.release_year,i.stream_key,i.episode_number,
                       parent.name AS series_name,s.number AS season_number
                FROM progress p
                LEFT JOIN items i ON i.id=p.item_id AND i.generation=?
                LEFT JOIN items parent ON parent.id=i.series_id AND parent.generation=i.generation
                LEFT JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation
                """.trimIndent(),
                arrayOf(generation)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val itemId = cursor.string("item_id")
                    val contentType = cursor.nullableString("type") ?: "MOVIE"
                    val title = cursor.nullableString("name") ?: "Conteúdo indisponível"
                    // A row counts as bound only when the item join returned a name. Unbound rows
                    // get no catalog item id and are marked STALE.
                    val bound = cursor.nullableString("name") != null
                    // A zero or negative timestamp is replaced by the current time, so revision,
                    // last_played_at and updated_at are always positive.
                    val updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")).takeIf { it > 0L } ?: now
                    db.insertWithOnConflict("watch_state", null, ContentValues().apply {
                        put("watch_state_id", UUID.randomUUID().toString())
                        put("content_type", contentType)
                        if (bound) put("current_catalog_item_id", itemId) else putNull("current_catalog_item_id")
                        put("current_stream_key", cursor.nullableString("stream_key"))
                        put("canonical_title", title)
                        put("normalized_title", WatchStateTitleNormalizer.normalize(title))
                        put("release_year", cursor.nullableInt("release_year"))
                        put("series_title", cursor.nullableString("series_name"))
                        put("normalized_series_title", cursor.nullableString("series_name")?.let(WatchStateTitleNormalizer::normalize))
                        put("season_number", cursor.nullableInt("season_number"))
                        put("episode_number", cursor.nullableInt("episode_number"))
                        // The item name doubles as the episode title only for EPISODE rows.
                        put("episode_title", if (contentType == "EPISODE") title else null)
                        put("duration_seconds", cursor.int("duration_seconds"))
                        put("position_seconds", cursor.int("position_seconds"))
                        put("completed", cursor.int("completed"))
                        put("action", "PROGRESS")
                        put("revision", updatedAt)
                        put("reconciliation_status", if (bound) "BOUND" else "STALE")
                        put("last_played_at", updatedAt)
                        put("updated_at", updatedAt)
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
        }
        fun backfillHdFlags(db: SQLiteDatabase) {
            // The statement is compiled once and rebound for every matching channel. The finally
            // block closes it even if the scan throws.
            val update = db.compileStatement("UPDATE items SET is_hd=1 WHERE id=? AND generation=?")
            try {
                db.rawQuery(
                    "SELECT id,generation,name FROM items WHERE type='LIVE_CHANNEL'",
                    emptyArray()
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        // This only ever sets is_hd to 1. Channels whose names no longer match
                        // keep any existing flag.
                        if (HdChannelCategory.matchesName(cursor.string("name"))) {
                            update.clearBindings()
                            update.bindString(1, cursor.string("id"))
                            update.bindLong(2, cursor.getLong(cursor.column("generation")))
                            update.executeUpdateDelete()
                        }
                    }
                }
            } finally {
                update.close()
            }
        }

        fun backfillAdultFlags(db: SQLiteDatabase) {
            val policy = AdultContentPolicy()
            // The keys combine generation and id, for example "3:42", because the same category id
            // can appear in several generations.
            val adultCategories = HashSet<String>()
            val updateCategory = db.compileStatement("UPDATE categories SET is_adult=? WHERE id=? AND generation=?")
            // Categories are scanned before items, so the adult-category set is complete when
            // items are checked.
            db.rawQuery("SELECT id,generation,name FROM categories", emptyArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.string("id")
                    val generation = cursor.getLong(cursor.column("generation"))
                    val adult = policy.isAdult(
                        AdultContentDescriptor(categoryId = id, name = cursor.string("name"))
                    )
                    if (adult) adultCategories.add("$generation:$id")
                    updateCategory.clearBindings()
                    // Both 1 and 0 are written, so every category's earlier flag is overwritten by
                    // the current policy result.
                    updateCategory.bindLong(1, if (adult) 1L else 0L)
                    updateCategory.bindString(2, id)
                    updateCategory.bindLong(3, generation)
                    updateCategory.executeUpdateDelete()
                }
            }
            updateCategory.close()
            val updateItem = db.compileStatement("UPDATE items SET is_adult=? WHERE id=? AND generation=?")
            db.rawQuery("SELECT id,generation,category_id,name,rating FROM items", emptyArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.string("id")
                    val generation = cursor.getLong(cursor.column("generation"))
                    val category = cursor.nullableString("category_id")
                    // Items inherit the adult flag from their category before the policy is consulted
                    val adultCategory = category != null && "$generation:$category" in adultCategories
                    // When the category is adult, the policy is not consulted for the item.
                    val adult = adultCategory || policy.isAdult(
                        AdultContentDescriptor(
                            itemId = id,
                            categoryId = category,
                            title = cursor.string("name"),
                            rating = cursor.nullableString("rating")
                        )
                    )
                    updateItem.clearBindings()
                    // As with categories, non-adult items are explicitly reset to 0.
                    updateItem.bindLong(1, if (adult) 1L else 0L)
                    updateItem.bindString(2, id)
                    updateItem.bindLong(3, generation)
                    updateItem.executeUpdateDelete()
                }
            }
            updateItem.close()
        }
    }
}

package com.ixtavan.hub.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.ixtavan.hub.tv.data.security.AdultContentDescriptor

class LocalCatalogStore(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    fun recordChannelHealth(
        itemId: String,
        observation: LiveChannelHealthObservation,
        checkedAt: Long
    ): Pair<LiveChannelHealthRecord?, LiveChannelHealthRecord>? {
        val db = writableDatabase
        // The active-channel check, the read of the previous state and the write share one
        // transaction. The policy then always starts from the row it replaces.
        db.beginTransaction()
        try {
            val isActiveLiveChannel = db.rawQuery(
                "SELECT 1 FROM items WHERE id=? AND generation=? AND type='LIVE_CHANNEL' LIMIT 1",
                arrayOf(itemId, activeGeneration().toString())
            ).use { it.moveToFirst() }
            if (!isActiveLiveChannel) {
                // Returning inside the try skips setTransactionSuccessful, so endTransaction rolls
                // back. Nothing is written for an unknown, stale or non-live item.
                return null
            }
            val previous = channelHealth(itemId)
            val updated = LiveChannelHealthPolicy.apply(itemId, previous, observation, checkedAt)
            // CONFLICT_REPLACE overwrites any existing row that conflicts with this one instead of
            // failing the insert.
            db.insertWithOnConflict(
                "channel_health",
                null,
                ContentValues().apply {
                    put("catalog_item_id", itemId)
                    put("health_status", updated.status.name)
                    put("pending_failure", updated.pendingFailure?.name)
                    put("consecutive_failures", updated.consecutiveFailureCount)
                    put("last_checked_at", updated.lastCheckedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            db.setTransactionSuccessful()
            // The first value is null when the channel had no earlier health row.
            return previous to updated
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Channels are ordered by case-insensitive name, with id breaking ties. Two channels with the
     * same name still get a fixed order, so stepping never skips or repeats one.
     */
    fun adjacentLiveChannel(itemId: String, hdOnly: Boolean, delta: Int): CatalogItem? {
        val generation = activeGeneration().toString()
        val currentName = readableDatabase.rawQuery(
            "SELECT name FROM items WHERE id=? AND generation=? AND type='LIVE_CHANNEL' LIMIT 1",
            arrayOf(itemId, generation)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: return null
        // Built from fixed text only, so it is appended to the SQL rather than bound.
        val hdClause = if (hdOnly) " AND i.is_hd=1" else ""
        val forward = delta >= 0
        val comparison = if (forward) ">" else "<"
        val order = if (forward) "ASC" else "DESC"
        // With no channel past the current one, wrap around to the first (or last) channel.
        val nextId = readableDatabase.rawQuery(
            "SELECT i.id FROM items i WHERE i.generation=? AND i.type='LIVE_CHANNEL'$hdClause" +
                " AND ${operationalLiveVisibilitySql()}" +
                " AND (i.name COLLATE NOCASE $comparison ? OR " +
                "(i.name = ? COLLATE NOCASE AND i.id $comparison ?)) " +
                "ORDER BY i.name COLLATE NOCASE $order,i.id $order LIMIT 1",
            arrayOf(generation, currentName, currentName, itemId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: readableDatabase.rawQuery(
                "SELECT i.id FROM items i WHERE i.generation=? AND i.type='LIVE_CHANNEL'$hdClause" +
                    " AND ${operationalLiveVisibilitySql()}" +
                    " ORDER BY i.name COLLATE NOCASE $order,i.id $order LIMIT 1",
                arrayOf(generation)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // The neighbour's id is looked up again with playback(), so this can still be null when a
        // row was found.
        return nextId?.let(::playback)?.item
    }

    /**
     * Only the sign of delta matters, and zero moves forward. Returns null when itemId is not a
     * live channel in the active generation.
     */
    fun adjacentEasyModeLiveChannel(itemId: String, delta: Int): CatalogItem? {
        val generation = activeGeneration().toString()
        val currentName = readableDatabase.rawQuery(
            "SELECT name FROM items WHERE id=? AND generation=? AND type='LIVE_CHANNEL' LIMIT 1",
            arrayOf(itemId, generation)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: return null
        val forward = delta >= 0
        val comparison = if (forward) ">" else "<"
        val order = if (forward) "ASC" else "DESC"
        // With no channel past the current one, wrap around to the first (or last) channel.
        val nextId = readableDatabase.rawQuery(
            "SELECT i.id FROM items i LEFT JOIN categories c ON c.id=i.category_id " +
                "AND c.generation=i.generation WHERE ${easyModeEligibilitySql()} AND " +
                "(i.name COLLATE NOCASE $comparison ? OR " +
                "(i.name=? COLLATE NOCASE AND i.id $comparison ?)) " +
                "ORDER BY i.name COLLATE NOCASE $order,i.id $order LIMIT 1",
            arrayOf(generation, currentName, currentName, itemId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: readableDatabase.rawQuery(
                "SELECT i.id FROM items i LEFT JOIN categories c ON c.id=i.category_id " +
                    "AND c.generation=i.generation WHERE ${easyModeEligibilitySql()} " +
                    "ORDER BY i.name COLLATE NOCASE $order,i.id $order LIMIT 1",
                arrayOf(generation)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        return nextId?.let(::playback)?.item
    }

    /**
     * Both joins are LEFT, so movies and channels also return a row, with null series and season
     * fields.
     */
    fun contentIdentity(itemId: String): LocalContentIdentity? = readableDatabase.rawQuery(
        "SELECT i.type,i.name,i.release_year,i.episode_number,parent.name AS series_name,s.number " +
            "AS season_number\nFROM items i\nLEFT JOIN items parent ON parent.id=i.series_id " +
            "AND parent.generation=i.generation\nLEFT JOIN seasons s ON s.id=i.season_id AND " +
            "s.generation=i.generation\nWHERE i.id=? AND i.generation=? LIMIT 1",
        arrayOf(itemId, activeGeneration().toString())
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else LocalContentIdentity(
            cursor.string("type"), cursor.string("name"), cursor.nullableInt("release_year"),
            cursor.nullableString("series_name"), cursor.nullableInt("season_number"),
            cursor.nullableInt("episode_number")
        )
    }

    fun findEquivalent(identity: LocalContentIdentity): String? {
        val generation = activeGeneration().toString()
        val seriesName = identity.seriesName
        val seasonNumber = identity.seasonNumber
        val episodeNumber = identity.episodeNumber
        // An episode with full series, season and episode numbers is matched only by that triple.
        // A null result is returned as is and never falls back to a name match.
        if (identity.type == "EPISODE" && seriesName != null && seasonNumber != null && episodeNumber != null) {
            return readableDatabase.rawQuery(
                "SELECT i.id FROM items i\nJOIN items parent ON parent.id=i.series_id AND parent.generation=i.generation" +
                    "\nJOIN seasons s ON s.id=i.season_id AND s.generation=i.generation\n" +
                    "WHERE i.generation=? AND i.type='EPISODE' AND parent.name=? COLLATE NOCASE AND " +
                    "s.number=? AND i.episode_number=?\nLIMIT 1",
                arrayOf(generation, seriesName, seasonNumber.toString(), episodeNumber.toString())
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }
        // The year narrows the match only when it is known. Otherwise any item of the same type
        // and case-insensitive name qualifies, and LIMIT 1 picks one of them.
        val yearClause = if (identity.releaseYear == null) "" else " AND release_year=?"
        val args = buildList { add(generation); add(identity.type); add(identity.name); identity.releaseYear?.let { add(it.toString()) } }
        return readableDatabase.rawQuery(
            "SELECT id FROM items WHERE generation=? AND type=? AND name=? COLLATE NOCASE$yearClause LIMIT 1",
            args.toTypedArray()
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }

    /**
     * For an episode with no category or rating of its own, the parent series' values are used.
     * The category name is looked up from that resolved id.
     */
    fun adultContentDescriptor(itemId: String): AdultContentDescriptor? =
        readableDatabase.rawQuery(
            """
SELECT COALESCE(i.category_id,parent.category_id) AS adult_category_id,
       c.name AS adult_category_name,
       i.id AS adult_content_id,
       i.name AS adult_content_name,
       COALESCE(i.rating,parent.rating) AS adult_rating
FROM items i
LEFT JOIN items parent
  ON parent.id=i.series_id AND parent.generation=i.generation AND parent.type='SERIES'
LEFT JOIN categories c
  ON c.id=COALESCE(i.category_id,parent.category_id) AND c.generation=i.generation
WHERE i.id=? AND i.generation=?
LIMIT 1
            """.trimIndent(),
            arrayOf(itemId, activeGeneration().toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                mapAdultContentDescriptor(
                    adultCategoryId = cursor.nullableString("adult_category_id"),
                    adultCategoryName = cursor.nullableString("adult_category_name"),
                    adultContentId = cursor.string("adult_content_id"),
                    adultContentName = cursor.string("adult_content_name"),
                    adultRating = cursor.nullableString("adult_rating")
                )
            } else {
                null
            }
        }

    fun episodeNeighbors(itemId: String): EpisodeNeighbors {
        val seriesId = readableDatabase.rawQuery(
            "SELECT series_id FROM items WHERE id=? AND type='EPISODE' AND generation=? LIMIT 1",
            arrayOf(itemId, activeGeneration().toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.string("series_id") else null } ?: return EpisodeNeighbors(null, null)
        // A missing index means the episode is absent from the ordered list. At either end of the
        // list, getOrNull gives null for the neighbour on that side.
        val ordered = orderedSeriesEpisodes(seriesId)
        val index = ordered.indexOfFirst { it.item.id == itemId }
        return if (index < 0) EpisodeNeighbors(null, null)
        else EpisodeNeighbors(ordered.getOrNull(index - 1)?.item, ordered.getOrNull(index + 1)?.item)
    }

}

package com.ixtavan.hub.tv.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import com.ixtavan.hub.tv.diagnostics.DebugLocalPerformance

class LocalCatalogStore : SQLiteOpenHelper {

    /**
     * An episode counts only if its season has the same generation and it has a non-empty stream
     * key or direct URL. NULLIF treats '' the same as NULL.
     */
    private fun hasPlayableSeriesEpisode(db: SQLiteDatabase, seriesId: String, generation: Long): Boolean =
        db.rawQuery(
            "SELECT 1 FROM items i JOIN seasons s ON s.id=i.season_id AND s.generation=i.generation " +
                "WHERE i.series_id=? AND i.type='EPISODE' AND i.generation=? " +
                "AND (NULLIF(i.stream_key,'') IS NOT NULL OR NULLIF(i.direct_url_encrypted,'') IS NOT NULL) LIMIT 1",
            arrayOf(seriesId, generation.toString()),
        ).use { it.moveToFirst() }

    fun categories(section: PlayerSection, page: Int, pageSize: Int = 18, recommendedItemIds: List<String> = emptyList()): CategoryPage {
        val startedAt = SystemClock.elapsedRealtime()
        // Throws IllegalArgumentException for sections that have no category type.
        val type = requireNotNull(section.categoryType) { "A seção ${section.route} não possui categorias." }.storageValue
        val generation = activeGeneration()
        val recommendedIds = recommendedItemIds.distinct().take(50)
        // The Recommended row appears only if at least one id matches a visible, non-adult live
        // channel in the active generation. This uses the same 50-id cap as items(), so the row
        // and its contents agree.
        val hasRecommendations = section == PlayerSection.LIVE && recommendedIds.isNotEmpty() &&
            readableDatabase.rawQuery(
                "SELECT 1 FROM items i WHERE generation=? AND type='LIVE_CHANNEL' AND is_adult=0 " +
                    "AND id IN (${placeholders(recommendedIds)}) AND ${operationalLiveVisibilitySql()} LIMIT 1",
                (listOf(generation.toString()) + recommendedIds).toTypedArray(),
            ).use { it.moveToFirst() }
        val virtualRows = if (section == PlayerSection.LIVE) buildList {
            if (hasRecommendations) add(CatalogCategory("ixtavan:virtual:live:recommended", "Recomendados", type))
            add(CatalogCategory("ixtavan:virtual:live:hd", "Canais HD", type))
            add(CatalogCategory("ixtavan:virtual:live:favorites", "Favoritos", type))
        } else emptyList()
        // Page numbers below 1 and page sizes below 1 are treated as 1.
        val normalizedPage = page.coerceAtLeast(1)
        val normalizedPageSize = pageSize.coerceAtLeast(1)
        val offset = (normalizedPage - 1) * normalizedPageSize
        // Virtual rows come first; the stored categories fill the rest of the page plus one look-ahead row.
        val virtualPage = virtualRows.drop(offset).take(normalizedPageSize + 1)
        val serverOffset = (offset - virtualRows.size).coerceAtLeast(0)
        // Leave room for the stored rows after the virtual ones, plus one look-ahead row. With
        // pageSize 18 and three virtual rows, page 1 asks for 16 stored rows (19 - 3). Page 2 then
        // starts at stored offset 15 (18 - 3) and asks for 19. The cap keeps the limit at 1 or
        // more when the virtual rows alone fill a page.
        val serverLimit = normalizedPageSize + 1 - virtualPage.size.coerceAtMost(normalizedPageSize)
        val rows = virtualPage + readableDatabase.rawQuery(
            "SELECT id,name,type,is_adult FROM categories WHERE generation=? AND type=? ORDER BY sort_order,id LIMIT ? OFFSET ?",
            arrayOf(generation.toString(), type, serverLimit.toString(), serverOffset.toString()),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(CatalogCategory(cursor.string("id"), cursor.string("name"), cursor.string("type"), cursor.nullableInt("is_adult") == 1)) } }
        return CategoryPage(rows.take(normalizedPageSize), normalizedPage, rows.size > normalizedPageSize)
            .also { DebugLocalPerformance.databaseQuery("categories", SystemClock.elapsedRealtime() - startedAt, it.items.size) }
    }

    fun items(section: PlayerSection, categoryId: String?, search: String?, page: Int, pageSize: Int = 12, recommendedItemIds: List<String> = emptyList()): CatalogPage {
        val startedAt = SystemClock.elapsedRealtime()
        val offset = (page.coerceAtLeast(1) - 1) * pageSize
        val conditions = mutableListOf("i.generation=?")
        val args = mutableListOf(activeGeneration().toString())
        var recommendationIds = emptyList<String>()
        conditions += "i.type=?"
        args += requireNotNull(section.itemType) { "A seção ${section.route} não possui listagem direta." }
        if (section == PlayerSection.LIVE) {
            conditions += operationalLiveVisibilitySql()
        }
        if (categoryId != null) when {
            HdChannelCategory.isRequested(section, categoryId) -> {
                conditions += "i.is_hd=1 AND i.is_adult=0"
            }
            section == PlayerSection.LIVE && categoryId == "ixtavan:virtual:live:recommended" -> {
                val ids = recommendedItemIds.distinct().take(50)
                // With no ids, "1=0" returns an empty page instead of dropping the filter and
                // listing every live channel.
                if (ids.isEmpty()) conditions += "1=0" else {
                    conditions += "i.is_adult=0 AND i.id IN (${placeholders(ids)})"
                    args += ids
                    recommendationIds = ids
                }
            }
            section == PlayerSection.LIVE && categoryId == "ixtavan:virtual:live:favorites" ->
                conditions += "EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id)"
            else -> {
                conditions += "i.category_id=?"
                args += categoryId
            }
        }
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            conditions += "i.name LIKE ? COLLATE NOCASE ESCAPE '\\'"
            // Escaping % and _ makes them match literally, so "50%" finds names that contain "50%"
            // rather than treating % as a wildcard.
            args += "%${it.replace("%", "\\%").replace("_", "\\_")}%"
        }
        val order = if (recommendationIds.isEmpty()) "i.name" else {
            // These ids bind to the ORDER BY placeholders, which come after every WHERE
            // placeholder in the SQL, so they must be added after all filter args and before
            // LIMIT/OFFSET.
            args += recommendationIds
            "CASE i.id ${recommendationIds.indices.joinToString(" ") { "WHEN ? THEN $it" }} ELSE ${recommendationIds.size} END"
        }
        // Asking for one extra row is how hasNext is found without a COUNT query.
        args += (pageSize + 1).toString()
        args += offset.toString()
        val fetchedItems = readableDatabase.rawQuery(
            "SELECT i.*,p.position_seconds,p.duration_seconds AS progress_duration_seconds,EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=i.id) AS is_favorite " +
                "FROM items i LEFT JOIN watch_state p ON p.current_catalog_item_id=i.id AND p.reconciliation_status='BOUND' " +
                "WHERE ${conditions.joinToString(" AND ")} ORDER BY $order LIMIT ? OFFSET ?",
            args.toTypedArray(),
        ).use { readItems(it) }
        val hasNext = fetchedItems.size > pageSize
        val result = fetchedItems.take(pageSize)
        // The total is only a lower bound: the rows seen so far plus one when another page exists.
        // For page 2 of size 12 with a full page and more after it, this gives 12 + 12 + 1 = 25.
        return CatalogPage(result, page.coerceAtLeast(1), hasNext, result.size + offset + if (hasNext) 1 else 0, sourceVersion())
            .also { DebugLocalPerformance.databaseQuery("items", SystemClock.elapsedRealtime() - startedAt, it.items.size) }
    }

    fun favorites(search: String?, page: Int, type: String? = null, pageSize: Int = 12): CatalogPage {
        val offset = (page.coerceAtLeast(1) - 1) * pageSize
        val cleaned = search?.trim()?.takeIf { it.isNotEmpty() }
        var extra = ""
        val args = mutableListOf(activeGeneration().toString())
        // Each condition adds its SQL fragment and its bind value together, so the placeholders
        // stay in the same order as the args.
        type?.let { extra += " AND i.type=?"; args += it }
        cleaned?.let { extra += " AND i.name LIKE ? COLLATE NOCASE"; args += "%$it%" }
        args += (pageSize + 1).toString()
        args += offset.toString()
        val favoriteRows = readableDatabase.rawQuery(
            "SELECT i.*,p.position_seconds,p.duration_seconds AS progress_duration_seconds,1 AS is_favorite FROM favorites f JOIN items i ON i.id=f.item_id " +
                "LEFT JOIN watch_state p ON p.current_catalog_item_id=i.id AND p.reconciliation_status='BOUND' " +
                "WHERE i.generation=? AND ${operationalLiveVisibilitySql()}$extra ORDER BY f.created_at DESC LIMIT ? OFFSET ?",
            args.toTypedArray(),
        ).use { readItems(it) }
        val hasNext = favoriteRows.size > pageSize
        val result = favoriteRows.take(pageSize)
        return CatalogPage(result, page.coerceAtLeast(1), hasNext, result.size + offset + if (hasNext) 1 else 0, sourceVersion())
    }

    fun continueWatching(search: String?, page: Int, pageSize: Int = 12): CatalogPage {
        val offset = (page.coerceAtLeast(1) - 1) * pageSize
        val cleaned = search?.trim()?.takeIf { it.isNotEmpty() }
        val generation = activeGeneration().toString()
        // One generation value for each UNION branch, in SQL text order. The search pattern is
        // added after them because it filters the outer query.
        val args = mutableListOf(generation, generation)
        val outerSearch = if (cleaned == null) "" else {
            args += "%$cleaned%"
            " WHERE continue_name LIKE ? COLLATE NOCASE"
        }
        args += (pageSize + 1).toString()
        args += offset.toString()
        // Movies come straight from watch_state. Series return the parent series item together
        // with the cursor's season and episode numbers. Both are ordered together by the last
        // played time.
        val rows = readableDatabase.rawQuery(
            """
            SELECT continue_entries.* FROM (
                SELECT movie.*,movie.name AS continue_name,watch.position_seconds,
                       watch.duration_seconds AS progress_duration_seconds,
                       EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=movie.id) AS is_favorite,
                       NULL AS continue_season_number,NULL AS continue_episode_number,
                       watch.last_played_at AS continue_last_played_at
                FROM watch_state watch
                JOIN items movie ON movie.id=watch.current_catalog_item_id AND movie.generation=?
                WHERE watch.reconciliation_status='BOUND' AND watch.completed=0
                  AND watch.position_seconds>0 AND movie.type='MOVIE'

                UNION ALL

                SELECT parent.*,parent.name AS continue_name,watch.position_seconds,
                       watch.duration_seconds AS progress_duration_seconds,
                       EXISTS(SELECT 1 FROM favorites f WHERE f.item_id=parent.id) AS is_favorite,
                       series_cursor.season_number AS continue_season_number,
                       series_cursor.episode_number AS continue_episode_number,
                       watch.last_played_at AS continue_last_played_at
                FROM series_cursor
                JOIN items parent
                  ON parent.id=series_cursor.current_series_catalog_id
                 AND parent.generation=? AND parent.type='SERIES'
                JOIN items episode
                  ON episode.id=series_cursor.current_episode_catalog_id
                 AND episode.generation=parent.generation
                 AND episode.series_id=parent.id AND episode.type='EPISODE'
                JOIN watch_state watch
                  ON watch.current_catalog_item_id=episode.id
                 AND watch.reconciliation_status='BOUND'
                 AND watch.completed=0 AND watch.position_seconds>0
                WHERE series_cursor.status='BOUND' AND series_cursor.state='ACTIVE'
            ) continue_entries
            $outerSearch
            ORDER BY continue_last_played_at DESC
            LIMIT ? OFFSET ?
            """.trimIndent(),
            args.toTypedArray(),
        ).use { readItems(it) }
        val hasNext = rows.size > pageSize
        val result = rows.take(pageSize)
        return CatalogPage(result, page.coerceAtLeast(1), hasNext, result.size + offset + if (hasNext) 1 else 0, sourceVersion())
    }

}

package com.ixtavan.hub.tv.data

import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * Builds season drafts from the response, replaces the stored series in one writer block, then
 * returns the stored view. Throws SourceException if no season has a playable episode.
 */
fun persistXtreamSeriesDetails(
    catalogStore: LocalCatalogStore,
    item: CatalogItem,
    xtreamSeriesId: String,
    response: JSONObject,
): SeriesDetails {
    val sourceSeasons = response.optJSONObject("episodes") ?: JSONObject()
    // Seasons keyed by non-numeric names or without playable episodes are skipped.
    val seasons = sourceSeasons.keys().asSequence().mapNotNull { seasonKey ->
        val seasonNumber = seasonKey.toIntOrNull() ?: return@mapNotNull null
        val values = sourceSeasons.optJSONArray(seasonKey) ?: return@mapNotNull null
        val episodes = buildList {
            for (index in 0 until values.length()) {
                val value = values.optJSONObject(index) ?: continue
                // Blank ids and the text "null" in any case are dropped, since optString turns a
                // JSON null into "null".
                val sourceId = value.optString("id").takeIf { it.isNotBlank() && !it.equals("null", true) }
                    ?: continue
                // A missing, zero or negative episode_num falls back to the 1-based position, e.g.
                // the item at index 2 becomes episode 3.
                val number = value.optInt("episode_num", index + 1).takeIf { it > 0 } ?: index + 1
                val info = value.optJSONObject("info")
                add(XtreamEpisodeDraft(
                    sourceId = sourceId,
                    number = number,
                    title = value.optString("title", "Episódio $number"),
                    description = info?.optString("plot")?.takeIf { it.isNotBlank() },
                    posterUrl = info?.optString("movie_image")?.takeIf { it.isNotBlank() },
                    durationSeconds = info?.optInt("duration_secs")?.takeIf { it > 0 },
                    extension = value.optString("container_extension", "mp4").ifBlank { "mp4" },
                ))
            }
        }
        // Seasons left with no episodes are dropped, so every stored season has at least one
        // episode.
        if (episodes.isEmpty()) null else XtreamSeasonDraft(seasonNumber, episodes)
    }.sortedBy { it.number }.toList()
    // Thrown before replaceSeries, so a response with no playable episodes leaves the stored
    // series untouched.
    if (seasons.isEmpty()) throw SourceException("A série não retornou episódios reproduzíveis.")

    catalogStore.replaceSeries(item.id) { writer ->
        seasons.forEach { seasonDraft ->
            val seasonId = "season:$xtreamSeriesId:${seasonDraft.number}"
            writer.season(
                id = seasonId,
                seriesId = item.id,
                number = seasonDraft.number,
                name = "Temporada ${seasonDraft.number}",
            )
            seasonDraft.episodes.forEach { episode ->
                writer.item(
                    id = "episode:${episode.sourceId}:${episode.number}",
                    type = "EPISODE",
                    groupId = null,
                    title = episode.title,
                    description = episode.description,
                    posterUrl = episode.posterUrl,
                    durationSeconds = episode.durationSeconds,
                    streamId = episode.sourceId,
                    extension = episode.extension,
                    parentId = item.id,
                    seasonId = seasonId,
                    episodeNumber = episode.number,
                )
            }
        }
    }
    return catalogStore.series(item)
}

private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return true
        current = current.cause
    }
    return false
}

/**
 * An ApiException decides by status alone. Otherwise an IOException at the deepest cause means
 * NETWORK, then message text decides.
 */
fun Throwable.categoryForCatalogSync(): CatalogSyncErrorCategory {
    (this as? ApiException)?.let { error ->
        return when (error.statusCode) {
            401, 403 -> CatalogSyncErrorCategory.AUTH
            else -> CatalogSyncErrorCategory.SOURCE_RESPONSE
        }
    }
    val root = generateSequence(this) { it.cause }.last()
    if (root is IOException || root is SocketTimeoutException) return CatalogSyncErrorCategory.NETWORK
    // Messages from the whole cause chain are joined and lowercased, so every phrase below must
    // stay lowercase.
    val text = generateSequence(this) { it.cause }.mapNotNull { it.message }.joinToString(" ").lowercase()
    return when {
        "erro 401" in text || "erro 403" in text || "conta da fonte" in text -> CatalogSyncErrorCategory.AUTH
        "formato inesperado" in text || "resposta inválida" in text -> CatalogSyncErrorCategory.PARSING
        "respondeu com erro" in text || "redirecion" in text -> CatalogSyncErrorCategory.SOURCE_RESPONSE
        else -> CatalogSyncErrorCategory.UNKNOWN
    }
}

private fun m3uFailureStage(reason: M3uFailureReason): String = when (reason) {
    M3uFailureReason.TRANSFER_STALLED,
    M3uFailureReason.TRANSFER_LIMIT,
    M3uFailureReason.DOWNLOAD,
    -> "DOWNLOAD"
    M3uFailureReason.DECOMPRESSION_LIMIT,
    M3uFailureReason.DECODE,
    -> "DECODE"
    M3uFailureReason.CATALOG_ITEM_LIMIT,
    M3uFailureReason.LINE_TOO_LARGE,
    M3uFailureReason.PARSE,
    -> "PARSE"
    M3uFailureReason.CATALOG_DATABASE_LIMIT,
    M3uFailureReason.INSUFFICIENT_STORAGE,
    -> "STORAGE"
}

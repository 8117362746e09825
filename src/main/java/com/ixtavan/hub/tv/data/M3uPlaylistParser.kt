package com.ixtavan.hub.tv.data

import java.io.BufferedReader

internal class M3uPlaylistParser(
    private val maxLineChars: Int = 16384,
    private val resolveStreamUrl: (String) -> String?,
) {
    fun parse(
        reader: BufferedReader,
        consume: (M3uCatalogEntry) -> Unit,
    ): M3uParseResult {
        // The header is read from this same reader, so the loop continues on the line after it.
        val lines = BoundedLineReader(reader, maxLineChars)
        val firstLine = firstMeaningfulLine(lines)
        if (!isM3uHeader(firstLine)) {
            return M3uParseResult(M3uPlaylistKind.UNKNOWN, false, 0, 0)
        }

        var pendingMetadata: M3uMetadata? = null
        var sawHlsManifestTag = false
        var itemCount = 0
        val categoryNames = hashSetOf<String>()

        while (true) {
            val raw = lines.readLine() ?: break
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                // An HLS tag blocks every later entry, but entries consumed before it stay
                // counted.
                isHlsManifestTag(line) -> {
                    sawHlsManifestTag = true
                    pendingMetadata = null
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    pendingMetadata = parseMetadata(line)
                }
                line.startsWith("#") -> Unit
                // A URL counts only directly after #EXTINF; metadata is cleared first, so a URL
                // rejected by resolveStreamUrl drops the entry.
                pendingMetadata != null && !sawHlsManifestTag -> {
                    val metadata = pendingMetadata
                    pendingMetadata = null
                    val streamUrl = resolveStreamUrl(line) ?: continue
                    consume(M3uCatalogEntry(metadata, streamUrl))
                    itemCount += 1
                    categoryNames += metadata.group
                }
                else -> pendingMetadata = null
            }
        }

        // HLS wins even if items exist: three entries followed by #EXT-X-ENDLIST gives HLS with
        // items=3.
        val kind = when {
            sawHlsManifestTag -> M3uPlaylistKind.HLS
            itemCount > 0 -> M3uPlaylistKind.IPTV
            else -> M3uPlaylistKind.UNKNOWN
        }
        return M3uParseResult(kind, true, itemCount, categoryNames.size)
    }

    private fun parseMetadata(line: String): M3uMetadata {
        // Falls back to tvg-name, then "Canal", and the result is capped at 240 chars.
        val name = titleAfterAttributes(line).ifBlank {
            TVG_NAME_ATTRIBUTE.find(line)?.groupValues?.getOrNull(1) ?: "Canal"
        }.take(240)
        // The blank check runs after the 180-char cut; a missing or blank group becomes "Outros".
        val group = GROUP_TITLE_ATTRIBUTE.find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.take(180)
            ?.ifBlank { "Outros" }
            ?: "Outros"
        val logo = TVG_LOGO_ATTRIBUTE.find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.take(MAX_LOGO_CHARS)
        val playbackProfile = PLAYBACK_PROFILE_ATTRIBUTE.find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.take(MAX_PLAYBACK_PROFILE_CHARS)
        return M3uMetadata(name, group, logo, playbackProfile)
    }

    /** Returns the trimmed text after the first comma outside quoted attribute values. */
    private fun titleAfterAttributes(line: String): String {
        var quoted = false
        // Each quote toggles the state, so the comma in group-title="a,b" is skipped.
        for ((index, character) in line.withIndex()) {
            when (character) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) return line.substring(index + 1).trim()
            }
        }
        return ""
    }
}

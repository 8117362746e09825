@file:JvmName("M3uPlaylistParserKt")

package com.ixtavan.hub.tv.data

import java.io.BufferedReader
import java.io.InputStream
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

internal const val MAX_LOGO_CHARS = 2_048

internal const val MAX_PLAYBACK_PROFILE_CHARS = 32

internal val TVG_NAME_ATTRIBUTE = Regex(
    """tvg-name="([^"]*)"""",
    RegexOption.IGNORE_CASE,
)

internal val GROUP_TITLE_ATTRIBUTE = Regex(
    """group-title="([^"]*)"""",
    RegexOption.IGNORE_CASE,
)

internal val TVG_LOGO_ATTRIBUTE = Regex(
    """tvg-logo="([^"]*)"""",
    RegexOption.IGNORE_CASE,
)

internal val PLAYBACK_PROFILE_ATTRIBUTE = Regex(
    """x-ecoplay-playback-profile="([^"]*)"""",
    RegexOption.IGNORE_CASE,
)

/**
 * Reads the first non-blank line, or an empty string at the end of input.
 */
fun firstMeaningfulLine(reader: BufferedReader, maxLineChars: Int = 16384): String {
    val lines = BoundedLineReader(reader, maxLineChars)
    return firstMeaningfulLine(lines)
}

/**
 * Returns the line untrimmed; all-blank input yields "", which isM3uHeader rejects.
 */
internal fun firstMeaningfulLine(lines: BoundedLineReader): String {
    while (true) {
        val line = lines.readLine() ?: return ""
        if (line.isNotBlank()) return line
    }
}

/**
 * Header check: only a BOM and leading whitespace may precede `#EXTM3U`.
 */
fun isM3uHeader(line: String): Boolean {
    // Only one leading BOM is stripped; a BOM, then spaces, then lowercase #extm3u still passes.
    val header = line.removePrefix("\uFEFF").trimStart()
    return header.startsWith("#EXTM3U", ignoreCase = true)
}

/**
 * Wraps the input in a decoder for the given content encoding and caps the
 * number of decoded bytes.
 */
fun decodeM3uStream(
    contentEncoding: String?,
    input: InputStream,
    maxDecodedBytes: Long = Long.MAX_VALUE,
): InputStream {
    // The encoding is trimmed and lowercased, so " GZIP " selects gzip; unknown encodings throw
    // instead of passing bytes through.
    val decoded = when (contentEncoding?.trim()?.lowercase(Locale.ROOT)) {
        "identity", "", null -> input
        "gzip", "x-gzip" -> GZIPInputStream(input)
        "deflate" -> InflaterInputStream(input)
        else -> throw IllegalArgumentException("Unsupported M3U content encoding")
    }
    // The cap wraps the decoder's output, so it limits decompressed size, not the size on the
    // wire.
    return DecodedSizeInputStream(decoded, maxDecodedBytes)
}

internal fun isHlsManifestTag(line: String): Boolean {
    // Only the text before ':' is compared, uppercased, so "#ext-x-targetduration:10" matches.
    val tag = line.substringBefore(':').uppercase(Locale.ROOT)
    return tag in HLS_MANIFEST_TAGS
}

private val HLS_MANIFEST_TAGS = setOf(
    "#EXT-X-STREAM-INF",
    "#EXT-X-I-FRAME-STREAM-INF",
    "#EXT-X-MEDIA",
    "#EXT-X-TARGETDURATION",
    "#EXT-X-MEDIA-SEQUENCE",
    "#EXT-X-DISCONTINUITY-SEQUENCE",
    "#EXT-X-PLAYLIST-TYPE",
    "#EXT-X-KEY",
    "#EXT-X-MAP",
    "#EXT-X-BYTERANGE",
    "#EXT-X-ENDLIST",
)

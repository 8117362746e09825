/*
 * Chooses m3u8 or ts as a stream extension, preferring an explicit connection policy, then a
 * recognized reported value, then ts.
 */
package com.ixtavan.hub.tv.data

object LivePlaybackSourcePolicy {
    fun xtreamExtension(connectionPolicy: String, reportedExtension: String?): String {
        // Case and surrounding spaces are ignored, so " hls " gives m3u8.
        return when (connectionPolicy.trim().uppercase()) {
            "HLS" -> "m3u8"
            "MPEG_TS" -> "ts"
            else -> suppliedExtension(reportedExtension) ?: "ts"
        }
    }

    fun catalogExtension(profile: CatalogPlaybackProfile, reportedExtension: String?): String {
        // Non-LIVE profiles ignore the reported extension.
        return if (profile == CatalogPlaybackProfile.LIVE) suppliedExtension(reportedExtension) ?: "ts" else "ts"
    }

    private fun suppliedExtension(value: String?): String? {
        return when (value?.trim()?.lowercase()) {
            "m3u8" -> "m3u8"
            "ts" -> "ts"
            else -> null
        }
    }
}

/*
 * Holds the connection settings for one content source: optional origins and credentials, fallback
 * URLs and per-category playback profiles.
 */
package com.ixtavan.hub.tv.data

data class ProvisionedSource(
    val type: String,
    val baseUrl: String?,
    val playlistUrl: String?,
    val username: String?,
    val password: String?,
    val connectionPolicy: String,
    val catalogPath: String,
    val fallbackUrls: List<String>,
    val categoryPlaybackProfiles: Map<String, String> = emptyMap(),
    val sourceIdentityFingerprint: String? = null,
) {
    /**
     * Prints only the type, so string output never shows credentials or URLs.
     */
    override fun toString(): String = "ProvisionedSource(type=$type, credentials=<redacted>, origins=<redacted>)"
}

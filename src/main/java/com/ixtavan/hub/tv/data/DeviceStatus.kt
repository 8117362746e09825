/*
 * Holds one device status report: license and source flags, an optional token with expiry,
 * branding, a message, a polling interval and a configuration version.
 */
package com.ixtavan.hub.tv.data

data class DeviceStatus(
    val status: String,
    val licenseActive: Boolean,
    val sourceConfigured: Boolean,
    val deviceReference: String,
    val token: String?,
    val tokenExpiresAt: String?,
    val license: PlayerLicense?,
    val branding: Branding?,
    val message: String?,
    val pollingIntervalSeconds: Int,
    val configurationVersion: Int?,
) {
    /**
     * Only status and deviceReference are printed, and token always appears as a fixed
     * placeholder, so string output never includes the token or any other field.
     */
    override fun toString(): String = "DeviceStatus(status=$status, deviceReference=$deviceReference, token=<redacted>)"
}

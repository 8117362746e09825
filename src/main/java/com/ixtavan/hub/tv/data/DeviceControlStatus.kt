/*
 * Immutable device status: license and source flags, configuration, source and branding versions,
 * whether provisioning is required, an offline-validity deadline and an optional message.
 */
package com.ixtavan.hub.tv.data

data class DeviceControlStatus(
    val status: String,
    val licenseActive: Boolean,
    val sourceConfigured: Boolean,
    val deviceReference: String,
    val configurationVersion: Int,
    val sourceVersion: Int,
    val brandingVersion: Int,
    val requiresProvisioning: Boolean,
    val offlineValidUntil: String,
    val providerAccountExpiresAt: String?,
    val license: PlayerLicense,
    val message: String?,
)

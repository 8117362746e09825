/*
 * Immutable device configuration snapshot: license and source flags, configuration, catalog and
 * branding versions, plus nested license, branding and player settings.
 */
package com.ixtavan.hub.tv.data

data class DeviceConfiguration(
    val licenseActive: Boolean,
    val sourceConfigured: Boolean,
    val deviceReference: String,
    val configurationVersion: Int,
    val catalogVersion: Int,
    val brandingVersion: Int,
    val lastUpdatedAt: String,
    val providerAccountExpiresAt: String?,
    val license: PlayerLicense,
    val branding: Branding,
    val player: PlayerSettings,
)

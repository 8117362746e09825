/*
 * Pairs the previous and replacement packages with the previous account's expiry string.
 */
package com.ixtavan.hub.tv.data

data class QuickRepairSession(
    val previous: ProvisioningPackage,
    val replacement: ProvisioningPackage,
    val previousProviderAccountExpiresAt: String?,
)

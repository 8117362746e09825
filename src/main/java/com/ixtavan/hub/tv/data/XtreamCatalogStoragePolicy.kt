/*
 * Picks database and transient storage caps by RAM class: 192 and 288 MiB on low-RAM devices,
 * otherwise 256 and 384 MiB.
 */
package com.ixtavan.hub.tv.data

internal object XtreamCatalogStoragePolicy {
    fun limits(lowRam: Boolean): CatalogStorageLimits =
        if (lowRam) CatalogStorageLimits(
            maxDatabaseBytes = 192L * 1024L * 1024L,
            maxTransientStorageBytes = 288L * 1024L * 1024L,
        ) else CatalogStorageLimits(
            maxDatabaseBytes = 256L * 1024L * 1024L,
            maxTransientStorageBytes = 384L * 1024L * 1024L,
        )
}

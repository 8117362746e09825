/*
 * Kinds of catalog storage failure, carried in CatalogStorageException.reason for callers to
 * branch on.
 */
package com.ixtavan.hub.tv.data

enum class CatalogStorageFailureReason {
    CATALOG_DATABASE_LIMIT,
    INSUFFICIENT_STORAGE,
}

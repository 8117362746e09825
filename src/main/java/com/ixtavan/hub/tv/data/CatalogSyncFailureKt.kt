@file:JvmName("CatalogSyncFailureKt")

package com.ixtavan.hub.tv.data

/**
 * Walks the cause chain from this throwable outward and returns the outermost wrapped failure.
 * Returns null if the chain holds none.
 */
internal fun Throwable.catalogSyncFailureOrNull(): CatalogSyncFailure? {
    return generateSequence(this) { current -> current.cause }
        .filterIsInstance<CatalogSyncFailureException>()
        .firstOrNull()
        ?.failure
}

/*
 * Reasons an automatic catalog rebuild can be requested, as returned by
 * CatalogRebuildPolicy.automatic.
 */
package com.ixtavan.hub.tv.data

enum class CatalogRebuildReason {
    SOURCE_CHANGED,
    FORCE_SOURCE_REFRESH,
}

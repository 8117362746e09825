/*
 * Enumerates three watch-state reconciliation outcomes: bound, stale and unresolved.
 */
package com.ixtavan.hub.tv.data

enum class WatchStateReconciliationStatus {
    BOUND,
    STALE,
    UNRESOLVED,
}

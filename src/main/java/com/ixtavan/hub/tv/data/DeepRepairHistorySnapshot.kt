/*
 * Pairs a local repair-history snapshot with an optional source fingerprint and decides whether a
 * replacement snapshot keeps everything this one holds.
 */
package com.ixtavan.hub.tv.data

data class DeepRepairHistorySnapshot(
    val local: LocalRepairHistorySnapshot,
    val sourceIdentityFingerprint: String?,
) {
    /**
     * True only when every local history field is at least as large in the replacement and, if
     * this snapshot has a fingerprint, the replacement's fingerprint matches it; a null
     * fingerprint here accepts any source.
     */
    fun isPreservedBy(replacement: DeepRepairHistorySnapshot): Boolean =
        replacement.local.watchStates >= local.watchStates &&
            replacement.local.seriesCursors >= local.seriesCursors &&
            replacement.local.favorites >= local.favorites &&
            replacement.local.channelHealth >= local.channelHealth &&
            (
                sourceIdentityFingerprint == null ||
                    replacement.sourceIdentityFingerprint == sourceIdentityFingerprint
                )
}

/*
 * Holds the byte, item, line-length and storage caps that a single M3U sync must stay within.
 */
package com.ixtavan.hub.tv.data

data class M3uSyncLimits(
    val maxTransferBytes: Int,
    val maxDecodedBytes: Long,
    val maxItems: Int,
    val maxLineChars: Int,
    val maxDatabaseBytes: Long,
    val maxTransientStorageBytes: Long,
)

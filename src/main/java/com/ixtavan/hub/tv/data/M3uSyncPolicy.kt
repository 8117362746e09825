/*
 * Supplies the M3U sync caps: a smaller set for low-RAM devices and a larger set otherwise, plus
 * fixed write-batch and progress-interval sizes.
 */
package com.ixtavan.hub.tv.data

object M3uSyncPolicy {
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes. The Long constants below use an L suffix, so their
     * products are computed as Long.
     */
    private const val REGULAR_MAX_TRANSFER_BYTES = 128 * 1024 * 1024
    private const val LOW_RAM_MAX_TRANSFER_BYTES = 96 * 1024 * 1024
    const val MAX_ITEMS = 200_000
    const val DEFAULT_MAX_LINE_CHARS = 16_384
    const val LOW_RAM_MAX_LINE_CHARS = 8_192
    private const val REGULAR_MAX_DATABASE_BYTES = 256L * 1024 * 1024
    private const val LOW_RAM_MAX_DATABASE_BYTES = 192L * 1024 * 1024
    private const val REGULAR_MAX_TRANSIENT_STORAGE_BYTES = 384L * 1024 * 1024
    private const val LOW_RAM_MAX_TRANSIENT_STORAGE_BYTES = 288L * 1024 * 1024
    const val WRITE_BATCH_SIZE = 128
    const val PROGRESS_INTERVAL_ITEMS = 10_000

    /**
     * In both branches the decoded-byte cap equals the transfer cap, and the item cap stays at
     * 200,000.
     */
    fun limits(lowRam: Boolean): M3uSyncLimits = if (lowRam) {
        // Low-RAM caps: 96 MiB for transfer and decoding, 8,192-char lines, a 192 MiB database and
        // 288 MiB of transient storage.
        M3uSyncLimits(
            maxTransferBytes = LOW_RAM_MAX_TRANSFER_BYTES,
            maxDecodedBytes = LOW_RAM_MAX_TRANSFER_BYTES.toLong(),
            maxItems = MAX_ITEMS,
            maxLineChars = LOW_RAM_MAX_LINE_CHARS,
            maxDatabaseBytes = LOW_RAM_MAX_DATABASE_BYTES,
            maxTransientStorageBytes = LOW_RAM_MAX_TRANSIENT_STORAGE_BYTES,
        )
    } else {
        M3uSyncLimits(
            maxTransferBytes = REGULAR_MAX_TRANSFER_BYTES,
            maxDecodedBytes = REGULAR_MAX_TRANSFER_BYTES.toLong(),
            maxItems = MAX_ITEMS,
            maxLineChars = DEFAULT_MAX_LINE_CHARS,
            maxDatabaseBytes = REGULAR_MAX_DATABASE_BYTES,
            maxTransientStorageBytes = REGULAR_MAX_TRANSIENT_STORAGE_BYTES,
        )
    }
}

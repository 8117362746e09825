package com.ixtavan.hub.tv.player

/**
 * Live buffer tiers. Each tier buffers more than the one before it, stays within the 15–30 s
 * offset behind the live edge, and is smaller on low-RAM devices.
 */
internal object LiveBufferPolicy {
    fun forMode(mode: LiveBufferMode, lowRam: Boolean): PlayerRuntimePolicy.PlaybackBufferPolicy = when (mode) {
        LiveBufferMode.NORMAL -> if (lowRam) tier(6_000, 15_000, 1_500, 2_500, 16) else tier(8_000, 20_000, 1_500, 3_000, null)
        LiveBufferMode.PROTECTED -> if (lowRam) tier(10_000, 20_000, 2_000, 4_000, 24) else tier(12_000, 25_000, 2_000, 5_000, null)
        LiveBufferMode.RESCUE -> if (lowRam) tier(12_000, 25_000, 2_500, 6_000, 32) else tier(15_000, 30_000, 3_000, 8_000, null)
    }

    private fun tier(minMs: Int, maxMs: Int, playbackMs: Int, rebufferMs: Int, targetMiB: Int?) =
        PlayerRuntimePolicy.PlaybackBufferPolicy(
            minBufferMs = minMs,
            maxBufferMs = maxMs,
            bufferForPlaybackMs = playbackMs,
            bufferAfterRebufferMs = rebufferMs,
            targetBufferBytes = targetMiB?.let { it * 1024 * 1024 },
            // Low-RAM devices stop at the byte target; others keep buffering by time.
            prioritizeTimeOverSizeThresholds = targetMiB == null
        )
}

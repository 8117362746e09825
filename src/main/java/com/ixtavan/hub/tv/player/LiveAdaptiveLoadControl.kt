package com.ixtavan.hub.tv.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * One DefaultLoadControl per LiveBufferMode over a shared allocator. Every lifecycle call reaches
 * all of them; each loading decision re-reads the mode and asks that tier. Each LoadControl method
 * Media3 calls is overridden, since the interface's Java default methods are not delegated.
 */
internal class LiveAdaptiveLoadControl(
    lowRam: Boolean,
    private val mode: () -> LiveBufferMode,
) : LoadControl {
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    private val controls = LiveBufferMode.entries.associateWith { tier ->
        val policy = LiveBufferPolicy.forMode(tier, lowRam)
        DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(
                policy.minBufferMs,
                policy.maxBufferMs,
                policy.bufferForPlaybackMs,
                policy.bufferAfterRebufferMs,
            )
            .apply {
                policy.targetBufferBytes?.let(::setTargetBufferBytes)
                setPrioritizeTimeOverSizeThresholds(policy.prioritizeTimeOverSizeThresholds)
            }
            .build()
    }
    private val current: DefaultLoadControl
        get() = controls.getValue(mode())

    override fun onPrepared(playerId: PlayerId) = controls.values.forEach { it.onPrepared(playerId) }

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) = controls.values.forEach { it.onTracksSelected(parameters, trackGroups, trackSelections) }

    override fun onStopped(playerId: PlayerId) = controls.values.forEach { it.onStopped(playerId) }

    override fun onReleased(playerId: PlayerId) = controls.values.forEach { it.onReleased(playerId) }

    override fun getAllocator(): Allocator = allocator

    override fun getBackBufferDurationUs(playerId: PlayerId): Long = current.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = current.retainBackBufferFromKeyframe(playerId)

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean = current.shouldContinueLoading(parameters)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean = current.shouldStartPlayback(parameters)
}

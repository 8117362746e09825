/*
 * Checks whether a live channel URL actually plays by building a throwaway, muted ExoPlayer that
 * renders to an offscreen surface. Its result is the first frame being rendered, a player error,
 * or a timeout. test() tears down any earlier probe and creates a fresh deferred that the listener
 * callbacks complete. It then waits up to timeoutMs and releases the player and surfaces on every
 * path. reachedReady is filled in from state changes so that a timeout can be told apart by
 * whether the player ever became ready. Each call begins with cancel(), so only one probe is alive
 * at a time.
 */
package com.ixtavan.hub.tv.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import com.ixtavan.hub.tv.data.requireExternalSourceUrl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class Media3LiveChannelProbe(
    private val context: Context,
    private val lowRam: Boolean,
    private val timeoutMs: Long = 15_000,
) : LiveChannelProbe,
    Player.Listener {
    private var player: ExoPlayer? = null
    /**
     * Completed by onRenderedFirstFrame or onPlayerError. It is null outside a probe, so callbacks
     * arriving after cancel() have nothing to complete.
     */
    private var result: CompletableDeferred<LiveChannelHealthObservation>? = null
    private var reachedReady = false
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    @OptIn(UnstableApi::class)
    override suspend fun test(url: String): LiveChannelHealthObservation {
        // Releases any player, surface and pending result left from a previous call before this
        // probe overwrites the fields.
        cancel()
        reachedReady = false
        val newResult = CompletableDeferred<LiveChannelHealthObservation>()
        result = newResult
        // Takes the LIVE-profile buffer durations from PlayerRuntimePolicy, chosen according to
        // lowRam.
        val bufferPolicy = PlayerRuntimePolicy.playbackBufferPolicy(PlaybackProfile.LIVE, lowRam)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                bufferPolicy.minBufferMs,
                bufferPolicy.maxBufferMs,
                bufferPolicy.bufferForPlaybackMs,
                bufferPolicy.bufferAfterRebufferMs,
            )
            .apply {
                // The byte target is applied only when the policy provides one; null keeps
                // DefaultLoadControl's own default.
                bufferPolicy.targetBufferBytes?.let(::setTargetBufferBytes)
                setPrioritizeTimeOverSizeThresholds(bufferPolicy.prioritizeTimeOverSizeThresholds)
            }
            .build()
        // With cross-protocol redirects disabled, an http-to-https redirect fails to load, and
        // onPlayerError reports that as NO_RESPONSE.
        val mediaSourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(false),
        )
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
            .also { newPlayer ->
                newPlayer.addListener(this)
                // Muted; readiness is observed through the rendered video frame.
                newPlayer.volume = 0f
                // The offscreen SurfaceTexture gives the video renderer a real output, so
                // onRenderedFirstFrame can fire without any visible view.
                surfaceTexture = SurfaceTexture(0)
                surface = Surface(surfaceTexture!!)
                newPlayer.setVideoSurface(surface)
                newPlayer.setMediaItem(MediaItem.fromUri(requireExternalSourceUrl(url).toString()))
                newPlayer.prepare()
                newPlayer.playWhenReady = true
            }
        // Returns null on timeout. Otherwise whichever of FIRST_FRAME or NO_RESPONSE arrived first
        // wins, because later complete() calls are ignored.
        val completed = withTimeoutOrNull(timeoutMs) { newResult.await() }
        // Computed from whether STATE_READY was ever seen, so "ready but no frame" and "never
        // ready" can yield different timeout observations.
        val timeoutObservation = LiveChannelProbePolicy.timeoutObservation(reachedReady)
        // Runs on both the completed and the timed-out path, so no player or surface outlives the
        // call.
        cancel()
        return completed ?: timeoutObservation
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Only ever set to true here; test() resets it at the start of each probe.
        if (playbackState == Player.STATE_READY) reachedReady = true
    }

    override fun onRenderedFirstFrame() {
        result?.complete(LiveChannelHealthObservation.FIRST_FRAME)
    }

    override fun onPlayerError(error: PlaybackException) {
        result?.complete(LiveChannelHealthObservation.NO_RESPONSE)
    }

    override fun cancel() {
        result?.cancel()
        result = null
        // The listener is removed before release, and result is already null, so no callback
        // during teardown can record an outcome. The Surface is released before the SurfaceTexture
        // it was built from.
        player?.removeListener(this)
        player?.release()
        player = null
        surface?.release()
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
    }
}

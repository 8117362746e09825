/*
 * Writes structured key=value diagnostics for one live playback session on an ExoPlayer to the
 * Android log. The constructor registers the class as an analytics listener. start() resets the
 * per-session counters and launches a coroutine that logs a snapshot every five seconds. Media3
 * analytics callbacks and hooks called by the player code (first frame, state changes, recovery
 * steps) update the shared rebuffer, dropped-frame and load-timing state that the snapshots
 * report, and every one of them returns early unless `active` is set. release() stops the sampler
 * and unregisters the listener.
 */
package com.ixtavan.hub.tv.diagnostics

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.ixtavan.hub.tv.player.PlaybackProfile
import com.ixtavan.hub.tv.player.PlayerRuntimePolicy
import java.io.IOException
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class LivePlaybackDiagnostics(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val playbackProfile: PlaybackProfile,
    private val lowRam: Boolean,
    private val bufferPolicy: PlayerRuntimePolicy.PlaybackBufferPolicy,
) : AnalyticsListener {

    /**
     * Fixed at true; if false, no listener is registered and start() leaves `active` false, so
     * every hook returns early.
     */
    private val enabled = true
    private var active = false
    private var sampleJob: Job? = null
    private var sourceType: String = "unknown"
    private var protocol: String = "unknown"
    private var firstFrameRendered = false
    /**
     * elapsedRealtime of the rebuffer in progress, or null when none is open; it also serves as
     * the open/closed flag for rebuffer tracking.
     */
    private var rebufferStartedAt: Long? = null
    private var rebufferCount = 0
    private var totalRebufferDurationMs = 0L
    private var droppedFrames = 0
    /**
     * elapsedRealtime taken when the previous load-completed callback ran; null until the first
     * load of the session.
     */
    private var previousLoadFinishedAt: Long? = null

    init {
        if (enabled) {
            player.addAnalyticsListener(this)
        }
    }

    fun start(rawUrl: String) {
        // Any earlier sampler is cancelled on each call, so repeated starts keep at most one
        // sampling loop.
        active = enabled
        sampleJob?.cancel()
        if (!active) return

        // Counters are reset here so that totals and gaps cover only the current URL's session.
        val source = safeSourceIdentity(rawUrl)
        protocol = source.protocol
        sourceType = source.sourceType
        firstFrameRendered = false
        rebufferStartedAt = null
        rebufferCount = 0
        totalRebufferDurationMs = 0L
        droppedFrames = 0
        previousLoadFinishedAt = null

        Log.d(
            TAG,
            "event=session_start profile=${playbackProfile.name} protocol=$protocol source_type=$sourceType low_ram=$lowRam " +
                "min_buffer_ms=${bufferPolicy.minBufferMs} max_buffer_ms=${bufferPolicy.maxBufferMs} " +
                "playback_buffer_ms=${bufferPolicy.bufferForPlaybackMs} rebuffer_buffer_ms=${bufferPolicy.bufferAfterRebufferMs} " +
                "target_buffer_bytes=${bufferPolicy.targetBufferBytes ?: "auto"} " +
                "prioritize_time=${bufferPolicy.prioritizeTimeOverSizeThresholds}",
        )

        // Periodic snapshot of player, buffer and heap state while the session runs.
        sampleJob = scope.launch {
            // The delay runs before the sample, so the first snapshot comes five seconds after
            // start, and cancellation ends the loop at the suspended delay.
            while (isActive) {
                delay(SAMPLE_INTERVAL_MS)
                sample()
            }
        }
    }

    /**
     * Setting the flag is what allows later BUFFERING states to count as rebuffers in
     * onPlaybackStateChanged.
     */
    fun onFirstFrame() {
        if (!active) return
        firstFrameRendered = true
        Log.d(TAG, "event=first_frame profile=${playbackProfile.name} protocol=$protocol source_type=$sourceType")
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!active) return
        Log.d(TAG, "event=playing_changed profile=${playbackProfile.name} playing=$isPlaying buffered_duration_ms=${player.totalBufferedDuration}")
    }

    fun onPlaybackStateChanged(state: Int, hadFirstFrame: Boolean) {
        if (!active) return
        val now = SystemClock.elapsedRealtime()
        // BUFFERING only counts once a frame has been shown (tracked here or reported by the
        // caller), so initial startup buffering is excluded, and an already open rebuffer is not
        // counted twice.
        if (state == Player.STATE_BUFFERING && (firstFrameRendered || hadFirstFrame) && rebufferStartedAt == null) {
            rebufferCount += 1
            rebufferStartedAt = now
            Log.d(
                TAG,
                "event=rebuffer_start profile=${playbackProfile.name} count=$rebufferCount " +
                    "buffered_duration_ms=${player.totalBufferedDuration}",
            )
        } else if (state != Player.STATE_BUFFERING && rebufferStartedAt != null) {
            // Example: BUFFERING at 10000 ms and READY at 12500 ms gives a duration of 2500, which
            // is added to the running total.
            val duration = now - rebufferStartedAt!!
            totalRebufferDurationMs += duration
            Log.d(
                TAG,
                "event=rebuffer_end profile=${playbackProfile.name} count=$rebufferCount " +
                    "duration_ms=$duration total_rebuffer_ms=$totalRebufferDurationMs state=${stateName(state)}",
            )
            // Clearing the start lets the next BUFFERING state open a new rebuffer.
            rebufferStartedAt = null
        }
    }

    /**
     * Only logs; the rebuffer counters are kept by onPlaybackStateChanged, not here.
     */
    fun onStallStarted(previousState: Int) {
        if (!active) return
        Log.d(
            TAG,
            "event=stall_start profile=${playbackProfile.name} previous_state=${stateName(previousState)} " +
                "state=BUFFERING buffered_duration_ms=${player.totalBufferedDuration}",
        )
    }

    fun onAutomaticRecoveryAttempt(previousState: Int) {
        if (!active) return
        Log.d(
            TAG,
            "event=automatic_recovery_attempt profile=${playbackProfile.name} previous_state=${stateName(previousState)} " +
                "state=${stateName(player.playbackState)} buffered_duration_ms=${player.totalBufferedDuration}",
        )
    }

    /**
     * The stall duration comes from the caller and is not derived from this class's rebuffer
     * timing.
     */
    fun onRecoveryCompleted(stallDurationMs: Long, resultingState: Int) {
        if (!active) return
        Log.d(
            TAG,
            "event=recovery_completed profile=${playbackProfile.name} stall_duration_ms=$stallDurationMs " +
                "state=${stateName(resultingState)} manual_retry=false buffered_duration_ms=${player.totalBufferedDuration}",
        )
    }

    fun onManualRetryRequired(previousState: Int) {
        if (!active) return
        Log.d(
            TAG,
            "event=manual_retry_required profile=${playbackProfile.name} previous_state=${stateName(previousState)} " +
                "state=${stateName(player.playbackState)} manual_retry=true",
        )
    }

    fun onManualRecoveryAttempt() {
        if (!active) return
        Log.d(
            TAG,
            "event=manual_recovery_attempt profile=${playbackProfile.name} state=${stateName(player.playbackState)} manual_retry=true",
        )
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // download_bps is computed from the cumulative bytes and load time, next to the player's
        // own bitrate estimate.
        if (!active) return
        Log.d(
            TAG,
            "event=bandwidth profile=${playbackProfile.name} load_time_ms=$totalLoadTimeMs bytes=$totalBytesLoaded " +
                "bitrate_bps=$bitrateEstimate download_bps=${bitsPerSecond(totalBytesLoaded, totalLoadTimeMs.toLong())}",
        )
    }

    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        if (!active) return
        val now = SystemClock.elapsedRealtime()
        // Gap runs from the previous completion callback to this load's event time; a negative
        // value becomes 0, and the first load of a session reports 0.
        val gap = previousLoadFinishedAt?.let { previous ->
            (loadEventInfo.elapsedRealtimeMs - previous).coerceAtLeast(0L)
        } ?: 0L
        previousLoadFinishedAt = now
        Log.d(
            TAG,
            "event=load_completed profile=${playbackProfile.name} data_type=${mediaLoadData.dataType} " +
                "track_type=${trackName(mediaLoadData.trackType)} duration_ms=${loadEventInfo.loadDurationMs} " +
                "bytes=${loadEventInfo.bytesLoaded} download_bps=${bitsPerSecond(loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs)} " +
                "gap_since_previous_ms=$gap",
        )
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        if (!active) return
        // Only the sanitized exception class name is logged, not its message.
        Log.e(
            TAG,
            "event=load_error profile=${playbackProfile.name} data_type=${mediaLoadData.dataType} " +
                "track_type=${trackName(mediaLoadData.trackType)} duration_ms=${loadEventInfo.loadDurationMs} " +
                "bytes=${loadEventInfo.bytesLoaded} canceled=$wasCanceled error_class=${safeToken(error.javaClass.simpleName)}",
        )
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        if (!active) return
        // The parameter shadows the field, so `this.` is needed; for example batches of 3 and 5
        // give a total of 8.
        this.droppedFrames += droppedFrames
        Log.d(
            TAG,
            "event=dropped_frames profile=${playbackProfile.name} count=$droppedFrames total=${this.droppedFrames} elapsed_ms=$elapsedMs",
        )
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        if (!active) return
        Log.d(
            TAG,
            "event=video_decoder profile=${playbackProfile.name} decoder=${safeToken(decoderName)} " +
                "init_duration_ms=$initializationDurationMs",
        )
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Gated by `active` inside logFormat.
        logFormat("video", format)
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        logFormat("audio", format)
    }

    /**
     * Counters and `active` are left as they are.
     */
    fun release() {
        sampleJob?.cancel()
        if (enabled) player.removeAnalyticsListener(this)
    }

    private fun sample() {
        val runtime = Runtime.getRuntime()
        // Heap values are truncated to whole MiB; for example 157,286,400 used bytes gives 150.
        val usedHeapMb = (runtime.totalMemory() - runtime.freeMemory()) / MIB
        val maxHeapMb = runtime.maxMemory() / MIB
        // C.TIME_UNSET means the offset is not known, and it is logged as "unknown".
        val liveOffset = player.currentLiveOffset.takeIf { it != C.TIME_UNSET }
        // A rebuffer still open is added to the logged total, so the snapshot includes the stall
        // in progress.
        val currentRebufferMs = rebufferStartedAt
            ?.let { (SystemClock.elapsedRealtime() - it).coerceAtLeast(0L) }
            ?: 0L
        Log.d(
            TAG,
            "event=sample profile=${playbackProfile.name} state=${stateName(player.playbackState)} " +
                "loading=${player.isLoading} playing=${player.isPlaying} position_ms=${player.currentPosition.coerceAtLeast(0L)} " +
                "buffered_duration_ms=${player.totalBufferedDuration} live_offset_ms=${liveOffset ?: "unknown"} " +
                "speed=${player.playbackParameters.speed} rebuffers=$rebufferCount " +
                "total_rebuffer_ms=${totalRebufferDurationMs + currentRebufferMs} dropped_frames=$droppedFrames " +
                "heap_used_mb=$usedHeapMb heap_max_mb=$maxHeapMb protocol=$protocol source_type=$sourceType",
        )
    }

    private fun logFormat(kind: String, format: Format) {
        // The mime type falls back from sample to container to "unknown"; bitrate, width and
        // height are logged raw, so a missing value shows as Format.NO_VALUE (-1).
        if (!active) return
        Log.d(
            TAG,
            "event=${kind}_format profile=${playbackProfile.name} mime=${safeToken(format.sampleMimeType ?: format.containerMimeType ?: "unknown")} " +
                "codec=${safeToken(format.codecs ?: "unknown")} bitrate=${format.bitrate} " +
                "width=${format.width} height=${format.height}",
        )
    }

    /**
     * Any value other than the four player states maps to "UNKNOWN".
     */
    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> "UNKNOWN"
    }

    /**
     * Track types not listed, such as images or camera motion, map to "unknown".
     */
    private fun trackName(type: Int): String = when (type) {
        C.TRACK_TYPE_VIDEO -> "video"
        C.TRACK_TYPE_AUDIO -> "audio"
        C.TRACK_TYPE_TEXT -> "text"
        C.TRACK_TYPE_METADATA -> "metadata"
        else -> "unknown"
    }

    // Truncates the value and replaces characters outside a small safe set so it fits the key=value log format.
    private fun safeToken(value: String): String =
        value.take(120).replace(Regex("[^a-zA-Z0-9._+/-]"), "_")

    /**
     * Coarse, log-safe description of a source: the scheme and a guess at the container.
     */
    data class SourceIdentity(val protocol: String, val sourceType: String)

    companion object {
        private const val TAG = "IxtaVanLive"
        // Divisor that turns heap byte counts into whole mebibytes.
        private const val MIB = 1024L * 1024L
        // Pause between periodic snapshots in the sampling loop.
        private const val SAMPLE_INTERVAL_MS = 5_000L

        // Classifies the URL by scheme and path suffix only, so the URL itself never reaches the log.
        internal fun safeSourceIdentity(rawUrl: String): SourceIdentity {
            // The URI constructor throws on malformed input; runCatching turns that into an
            // identity with both fields "unknown".
            return runCatching {
                val uri = URI(rawUrl)
                // Only the path is checked, so a query string does not affect the suffix test; the
                // path is lowercased, so ".M3U8" also maps to HLS. An opaque URI has a null path,
                // and orEmpty turns it into "".
                val path = uri.path.orEmpty().lowercase(Locale.ROOT)
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                // Schemes other than http and https, or a missing scheme, are reported as
                // "unknown".
                SourceIdentity(
                    protocol = scheme?.takeIf { it in setOf("http", "https") } ?: "unknown",
                    sourceType = when {
                        path.endsWith(".m3u8") -> "HLS"
                        path.endsWith(".ts") -> "MPEG_TS_PROGRESSIVE"
                        else -> "PROGRESSIVE_OR_UNKNOWN"
                    },
                )
            }.getOrElse {
                SourceIdentity(protocol = "unknown", sourceType = "unknown")
            }
        }

        // Bytes times 8000 divided by milliseconds gives bits per second; for example 250,000
        // bytes in 500 ms gives 4,000,000. A zero or negative input gives 0, which also avoids
        // dividing by zero.
        internal fun bitsPerSecond(bytes: Long, durationMs: Long): Long =
            if (bytes <= 0L || durationMs <= 0L) 0L else bytes * 8_000L / durationMs
    }
}

/*
 * Repeatedly picks the channel due a health check, resolves its URL, tests it with a new probe and
 * records the outcome, pausing between channels. Each event method sets one of the gating flags
 * and then either starts the scan loop or cancels it together with any running probe.
 */
package com.ixtavan.hub.tv.player

import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import com.ixtavan.hub.tv.data.LiveChannelHealthPolicy
import com.ixtavan.hub.tv.data.LocalPlaybackDescriptor
import com.ixtavan.hub.tv.diagnostics.ChannelHealthDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

internal class LiveChannelHealthCoordinator(
    private val scope: CoroutineScope,
    private val lowRam: Boolean,
    private val nextChannel: suspend (Long) -> LocalPlaybackDescriptor?,
    private val resolveUrl: suspend (String) -> String,
    private val recordObservation: suspend (String, LiveChannelHealthObservation) -> Unit,
    private val probeFactory: () -> LiveChannelProbe,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Checked through isActive rather than for null, because a loop that ends by itself leaves its
     * finished job here.
     */
    private var scanJob: Job? = null
    /**
     * Held so stop can cancel a test in flight; the loop clears it only if it still refers to its
     * own probe.
     */
    private var activeProbe: LiveChannelProbe? = null
    private var foreground = false
    private var catalogAvailable = false
    private var userPlaybackActive = false
    /**
     * Tells scanStarted whether this scan is a resumption; cleared with the catalog so the next
     * scan counts as fresh.
     */
    private var startedOnce = false

    fun onCatalogReleasedToHome() {
        catalogAvailable = true
        ensureRunning()
    }

    fun onCatalogCleared() {
        catalogAvailable = false
        startedOnce = false
        stop()
    }

    fun onForegroundChanged(value: Boolean) {
        foreground = value
        if (value) ensureRunning() else stop()
    }

    fun pauseForUserPlayback() {
        userPlaybackActive = true
        // Logs the pause only when a scan or probe was actually running.
        if (scanJob?.isActive == true || activeProbe != null) {
            ChannelHealthDiagnostics.pausedForPlayback()
        }
        stop()
    }

    fun resumeAfterUserPlayback() {
        userPlaybackActive = false
        ensureRunning()
    }

    fun release() {
        catalogAvailable = false
        foreground = false
        stop()
    }

    private fun ensureRunning() {
        if (!foreground || !catalogAvailable || userPlaybackActive || scanJob?.isActive == true) return
        val resumed = startedOnce
        startedOnce = true
        scanJob = scope.launch {
            yield()
            ChannelHealthDiagnostics.scanStarted(resumed = resumed)
            while (isActive && foreground && catalogAvailable && !userPlaybackActive) {
                val descriptor = nextChannel(nowEpochMs()) ?: run {
                    // No channel due for a check; look again in a minute.
                    delay(60_000L)
                    continue
                }
                ChannelHealthDiagnostics.testStarted()
                val probe = probeFactory()
                activeProbe = probe
                val result = try {
                    val url = resolveUrl(descriptor.item.id)
                    probe.test(url)
                } catch (e: Throwable) {
                    // A throw while the job is cancelled ends the loop; any other failure counts
                    // as no response.
                    if (!isActive) break
                    LiveChannelHealthObservation.NO_RESPONSE
                } finally {
                    // Each probe is cancelled once its test ends, whether it returned or threw.
                    probe.cancel()
                    if (activeProbe === probe) activeProbe = null
                }
                // Checked again after the test because playback may have paused the scan
                // meanwhile; such a result is not recorded.
                if (!isActive || userPlaybackActive) break
                recordObservation(descriptor.item.id, result)
                delay(LiveChannelHealthPolicy.interChannelDelay(lowRam))
            }
        }
    }

    private fun stop() {
        activeProbe?.cancel()
        activeProbe = null
        scanJob?.cancel()
        scanJob = null
    }
}

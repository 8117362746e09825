/*
 * Keeps the health record of one live session: fault, rebuffer and recovery counts, measured
 * throughput, and a buffer mode. Load failures, unexpected ends, recovery attempts and rebuffers
 * all go through demote(), which raises the mode to PROTECTED or RESCUE and marks a recovery as
 * pending. Regular sample() calls measure throughput and add up stable playing time. They also
 * step the mode back down after long healthy stretches and confirm pending recoveries. snapshot()
 * reports everything. After close(), every event method does nothing. Public methods are
 * synchronized, and mode is volatile so it can be read without the lock.
 */
package com.ixtavan.hub.tv.player

internal class LiveSessionHealth(private val startedAtMs: Long) {
    @Volatile var mode: LiveBufferMode = LiveBufferMode.NORMAL
        private set
    private var firstFrameAtMs: Long? = null
    private var rebufferStartedMs: Long? = null
    private var rebufferCount = 0
    private var rebufferMs = 0L
    private var httpErrors = 0
    private var timeouts = 0
    private var unexpectedEnds = 0
    private var retries = 0
    private var recoveries = 0
    private var silentRecoveries = 0
    private var fullReconnects = 0
    private var closed = false
    private var recoveryWasVisible = false
    private var countedPerceptibleStop = false
    private var perceptibleStops = 0
    private var stablePlaybackMs = 0L
    private var healthySinceMs: Long? = null
    private var previousSampleMs: Long? = null
    private var previouslyAdvancing = false
    private val recentFaults = ArrayDeque<Long>()
    private var lastFaultMs: Long? = null
    private var recoveryPending = false
    private var bytesSinceFault = 0L
    private var bytesSinceSample = 0L
    private var throughputBps: Long? = null
    private var streamBitrateBps: Int? = null
    private var bufferedMs = 0L

    @Synchronized fun firstFrame(nowMs: Long) { if (!closed && firstFrameAtMs == null) firstFrameAtMs = nowMs }
    @Synchronized fun loadDecision(reason: LiveLoadFailure, delayMs: Long?, nowMs: Long) {
        if (closed) return
        when (reason) {
            LiveLoadFailure.HTTP -> httpErrors += 1
            LiveLoadFailure.TIMEOUT -> timeouts += 1
            LiveLoadFailure.EOF -> unexpectedEnds += 1
            else -> Unit
        }
        // A decision that carries a retry delay also counts as a retry.
        if (delayMs != null) retries += 1
        demote(nowMs)
    }
    @Synchronized fun unexpectedEnd(nowMs: Long) { if (!closed) { unexpectedEnds += 1; demote(nowMs) } }
    @Synchronized fun recoveryAttempt(fullReconnect: Boolean, nowMs: Long) {
        if (closed) return
        if (fullReconnect) fullReconnects += 1
        demote(nowMs)
    }
    @Synchronized fun rebuffer(nowMs: Long) {
        // A rebuffer is only counted after the first frame, and only once per stall. It stays open
        // until a sample shows playback advancing or pause() is called.
        if (!closed && firstFrameAtMs != null && rebufferStartedMs == null) {
            rebufferCount += 1
            rebufferStartedMs = nowMs
            demote(nowMs)
        }
    }
    @Synchronized fun dataReceived(bytes: Int) { if (!closed && bytes > 0) { bytesSinceFault += bytes; bytesSinceSample += bytes } }
    @Synchronized fun bitrate(bitsPerSecond: Int) { if (!closed && bitsPerSecond > 0) streamBitrateBps = bitsPerSecond }
    @Synchronized fun reconnectVisible() {
        if (closed) return
        recoveryWasVisible = true
        // A perceptible stop is counted at most once per open rebuffer. The flag is cleared when
        // playback advances or pauses.
        if (!countedPerceptibleStop && rebufferStartedMs != null) { perceptibleStops += 1; countedPerceptibleStop = true }
    }
    @Synchronized fun pause(nowMs: Long) {
        if (closed) return
        // Closes any open rebuffer period and clears the healthy and advancing tracking, so paused
        // time never counts toward stepping the mode down.
        rebufferStartedMs?.let { rebufferMs += (nowMs - it).coerceAtLeast(0) }
        rebufferStartedMs = null
        countedPerceptibleStop = false
        healthySinceMs = null
        previouslyAdvancing = false
    }

    /** @return true quando uma falha recente realmente terminou recuperação bem-sucedida. */
    @Synchronized fun sample(nowMs: Long, advancing: Boolean, bufferMs: Long): Boolean {
        if (closed) return false
        bufferedMs = bufferMs.coerceAtLeast(0)
        // The gap is clamped to 0..2,000 ms, so a 10-second pause between samples counts as 2
        // seconds; the first sample counts as 0.
        val elapsed = previousSampleMs?.let { (nowMs - it).coerceIn(0, 2_000) } ?: 0
        previousSampleMs = nowMs
        if (elapsed > 0 && bytesSinceSample > 0L) {
            // Bytes per millisecond times 8,000 gives bits per second; 50,000 bytes in 500 ms
            // gives 800,000 bps.
            val observed = bytesSinceSample * 8_000L / elapsed
            // This is a smoothed average that keeps three quarters of the old value: 1,000,000 and
            // 600,000 give 900,000.
            throughputBps = throughputBps?.let { ((it * 3L) + observed) / 4L } ?: observed
        }
        bytesSinceSample = 0L
        if (!advancing) { healthySinceMs = null; previouslyAdvancing = false; return false }
        // Stable time only grows between two advancing samples in a row.
        if (previouslyAdvancing) stablePlaybackMs += elapsed
        previouslyAdvancing = true
        rebufferStartedMs?.let { rebufferMs += (nowMs - it).coerceAtLeast(0) }
        rebufferStartedMs = null
        countedPerceptibleStop = false
        if (healthySinceMs == null) healthySinceMs = nowMs
        val healthyFor = nowMs - healthySinceMs!!
        when {
            // After 60 s healthy, RESCUE drops to PROTECTED. The healthy timer restarts, so
            // another 120 s is needed to reach NORMAL, and the fault history is wiped.
            mode == LiveBufferMode.RESCUE && healthyFor >= RESCUE_EXIT_MS -> {
                mode = LiveBufferMode.PROTECTED
                healthySinceMs = nowMs
                recentFaults.clear()
            }
            mode == LiveBufferMode.PROTECTED && healthyFor >= PROTECTED_EXIT_MS -> { mode = LiveBufferMode.NORMAL; recentFaults.clear() }
        }
        var confirmed = false
        // A recovery is confirmed only after a fault, once new data has arrived and at least 500
        // ms have passed since that fault. It is counted as silent when no reconnect was shown.
        if (recoveryPending && bytesSinceFault > 0L && nowMs - (lastFaultMs ?: nowMs) >= RECOVERY_CONFIRM_MS) {
            recoveries += 1
            if (!recoveryWasVisible) silentRecoveries += 1
            recoveryPending = false
            recoveryWasVisible = false
            confirmed = true
        }
        return confirmed
    }

    @Synchronized fun snapshot(nowMs: Long): LiveHealthSnapshot {
        val state = when (mode) {
            LiveBufferMode.NORMAL -> LiveHealthState.HEALTHY
            LiveBufferMode.PROTECTED -> LiveHealthState.UNSTABLE
            LiveBufferMode.RESCUE -> LiveHealthState.DEGRADED
        }
        return LiveHealthSnapshot(
            state = state,
            mode = mode,
            openingMs = firstFrameAtMs?.let { (it - startedAtMs).coerceAtLeast(0) },
            rebufferCount = rebufferCount,
            rebufferMs = rebufferMs + (rebufferStartedMs?.let { (nowMs - it).coerceAtLeast(0) } ?: 0),
            perceptibleStops = perceptibleStops,
            httpErrors = httpErrors,
            timeouts = timeouts,
            unexpectedEnds = unexpectedEnds,
            retries = retries,
            recoveries = recoveries,
            silentRecoveries = silentRecoveries,
            fullReconnects = fullReconnects,
            stablePlaybackMs = stablePlaybackMs,
            throughputBps = throughputBps,
            streamBitrateBps = streamBitrateBps,
            bufferedMs = bufferedMs
        )
    }

    @Synchronized fun close(nowMs: Long) {
        // Counts the open rebuffer before freezing, so the last stall is not lost.
        rebufferStartedMs?.let { rebufferMs += (nowMs - it).coerceAtLeast(0) }
        rebufferStartedMs = null
        closed = true
    }

    private fun demote(nowMs: Long) {
        // Faults older than 60 s are dropped, and the list is capped at 8 entries.
        while (recentFaults.isNotEmpty() && nowMs - recentFaults.first() > FAULT_WINDOW_MS) recentFaults.removeFirst()
        if (recentFaults.size == 8) recentFaults.removeFirst()
        recentFaults.addLast(nowMs)
        // Four faults within the window switch to RESCUE, for example at 0, 10, 20 and 30 s. Once
        // in RESCUE, any further fault keeps it there; otherwise the mode becomes PROTECTED.
        mode = if (recentFaults.size >= 4 || mode == LiveBufferMode.RESCUE) LiveBufferMode.RESCUE else LiveBufferMode.PROTECTED
        healthySinceMs = null
        lastFaultMs = nowMs
        recoveryPending = true
        // Resetting this means a later sample can only confirm recovery after fresh data arrives.
        bytesSinceFault = 0L
    }

    companion object {
        const val FAULT_WINDOW_MS = 60_000L
        const val PROTECTED_EXIT_MS = 120_000L
        const val RESCUE_EXIT_MS = 60_000L
        const val RECOVERY_CONFIRM_MS = 500L
    }
}

/*
 * Decides how hard to try when live playback fails, and notices when the picture is visibly stuck.
 * Each call to next() counts one more attempt and picks a stronger recovery level. sample() is
 * polled with the player's state. It sets the attempt count back to zero after a minute of steady
 * playback. It returns true once a frozen, starved picture has lasted 2.5 seconds.
 */
package com.ixtavan.hub.tv.player

class LiveRecoveryPolicy {
    companion object {
        const val STALL_RECOVERY_MS = 20_000L
        const val VISIBLE_STALL_MS = 2_500L
        const val EMPTY_BUFFER_MS = 250L
        const val ATTEMPT_TIMEOUT_MS = 15_000L
        const val STABLE_RESET_MS = 60_000L
        private val LOCAL_TERMINAL_CODES = setOf(
            "LIVE_SOURCE_UNAVAILABLE",
            "LIVE_OPEN_TIMEOUT",
            "LIVE_RECOVERY_EXHAUSTED",
            "LIVE_RECOVERY_FAILED"
        )

        fun handlesLocally(errorCode: String?): Boolean = errorCode in LOCAL_TERMINAL_CODES
    }

    private var attempts = 0
    private var stableSinceMs: Long? = null
    private var stoppedSinceMs: Long? = null

    /**
     * Attempts 1 and 2 give LIVE_WINDOW only when the player is behind the live window and the
     * stream supports it, and PREPARE otherwise. Attempt 3 gives PREPARE, attempt 4 REOPEN, and
     * attempt 5 onward MANUAL. Clearing stableSinceMs means the minute of steady play must start
     * again after every attempt.
     */
    fun next(behindLiveWindow: Boolean, supportsLiveWindow: Boolean): LiveRecoveryLevel {
        stableSinceMs = null
        attempts += 1
        return when {
            attempts > 4 -> LiveRecoveryLevel.MANUAL
            attempts == 4 -> LiveRecoveryLevel.REOPEN
            behindLiveWindow && supportsLiveWindow && attempts <= 2 -> LiveRecoveryLevel.LIVE_WINDOW
            else -> LiveRecoveryLevel.PREPARE
        }
    }

    fun sample(
        nowMs: Long,
        advancing: Boolean,
        playRequested: Boolean,
        hasFrame: Boolean,
        bufferedMs: Long,
        idleOrEnded: Boolean
    ): Boolean {
        if (advancing) {
            stoppedSinceMs = null
            if (stableSinceMs == null) stableSinceMs = nowMs
            if (nowMs - stableSinceMs!! >= STABLE_RESET_MS) attempts = 0
            return false
        }
        stableSinceMs = null
        val emptyBuffer = bufferedMs <= EMPTY_BUFFER_MS
        // A stall only counts when play is wanted, a frame is on screen, and the buffer is at or
        // below 250 ms or the player is idle or ended; any other state restarts the timer.
        if (!playRequested || !hasFrame || (!emptyBuffer && !idleOrEnded)) {
            stoppedSinceMs = null
            return false
        }
        if (stoppedSinceMs == null) stoppedSinceMs = nowMs
        // For example, stopped since 1,000 ms and now 3,500 ms gives 2,500 ms, so this returns
        // true.
        return nowMs - stoppedSinceMs!! >= VISIBLE_STALL_MS
    }
}

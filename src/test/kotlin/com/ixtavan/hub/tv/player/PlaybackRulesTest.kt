/*
 * Unit-tests the pure playback rules against timestamps the tests pass in. LiveSessionHealth moves
 * between buffer modes and counts faults. LiveRecoveryPolicy escalates through recovery levels and
 * detects a visible stall. EpisodeConsumptionTracker sums playing time.
 * InProcessInterruptedPlaybackRestore hands out one restore per arm. No player runs here, and
 * every time value is passed in as an argument or read from the test's own variable.
 */
package com.ixtavan.hub.tv.player

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test
    fun liveSessionHealthDemotesOnFaultsAndClimbsBackAfterHealthyPlayback() {
        val health = LiveSessionHealth(startedAtMs = 0L)
        health.firstFrame(100L)
        // One HTTP load failure at 1_000 is enough to leave NORMAL for PROTECTED.
        health.loadDecision(LiveLoadFailure.HTTP, 250L, 1_000L)
        assertEquals(LiveBufferMode.PROTECTED, health.mode)
        health.unexpectedEnd(2_000L)
        // The third fault: the HTTP failure at 1_000, the end at 2_000 and this retry at 3_000,
        // which still leaves the mode PROTECTED.
        health.recoveryAttempt(fullReconnect = false, nowMs = 3_000L)
        assertEquals(LiveBufferMode.PROTECTED, health.mode)
        // The fourth fault within 60 s enters RESCUE.
        health.recoveryAttempt(fullReconnect = true, nowMs = 4_000L)
        assertEquals(LiveBufferMode.RESCUE, health.mode)

        // Data arrived and 500 ms passed since the last fault: the recovery is confirmed once.
        health.dataReceived(4_096)
        assertTrue(health.sample(4_500L, advancing = true, bufferMs = 8_000L))
        // A second healthy sample reports nothing, because the recovery was already confirmed at
        // 4_500.
        assertFalse(health.sample(5_000L, advancing = true, bufferMs = 8_000L))
        // 60 s of advancing leaves RESCUE for PROTECTED, another 120 s returns to NORMAL.
        var now = 5_000L
        // The loop steps 500 ms at a time from 5_000 until RESCUE_EXIT_MS has passed since the
        // confirmation at 4_500.
        while (now < 4_500L + LiveSessionHealth.RESCUE_EXIT_MS) { now += 500L; health.sample(now, true, 8_000L) }
        assertEquals(LiveBufferMode.PROTECTED, health.mode)
        val protectedAt = now
        // This loop stops one step short of PROTECTED_EXIT_MS, so the mode is checked just before
        // the threshold and then just after it.
        while (now < protectedAt + LiveSessionHealth.PROTECTED_EXIT_MS - 500L) { now += 500L; health.sample(now, true, 8_000L) }
        assertEquals(LiveBufferMode.PROTECTED, health.mode)
        health.sample(now + 500L, true, 8_000L)
        assertEquals(LiveBufferMode.NORMAL, health.mode)

        // The counts: one HTTP error, one plain retry at 3_000, one full reconnect at 4_000, and
        // one silent recovery confirmed at 4_500.
        val snapshot = health.snapshot(now)
        assertEquals(LiveHealthState.HEALTHY, snapshot.state)
        assertEquals(100L, snapshot.openingMs)
        assertEquals(1, snapshot.httpErrors)
        assertEquals(1, snapshot.retries)
        assertEquals(1, snapshot.recoveries)
        assertEquals(1, snapshot.silentRecoveries)
        assertEquals(1, snapshot.fullReconnects)
    }

    @Test
    fun faultsOlderThanTheWindowDoNotReachRescue() {
        val health = LiveSessionHealth(startedAtMs = 0L)
        // No 60 s span holds more than two of these: 0 to 61_000 is 61 s, and 30_000 to 92_000 is
        // 62 s. The mode reaches only PROTECTED, though the state reads UNSTABLE.
        listOf(0L, 30_000L, 61_000L, 92_000L).forEach { health.unexpectedEnd(it) }
        assertEquals(LiveBufferMode.PROTECTED, health.mode)
        assertEquals(LiveHealthState.UNSTABLE, health.snapshot(92_000L).state)
    }

    @Test
    fun liveRecoveryPolicyEscalatesThroughItsLevels() {
        val behind = LiveRecoveryPolicy()
        // Behind the live window, with live-window support, the levels go two LIVE_WINDOW tries,
        // then PREPARE, REOPEN and MANUAL.
        assertEquals(
            listOf(LiveRecoveryLevel.LIVE_WINDOW, LiveRecoveryLevel.LIVE_WINDOW, LiveRecoveryLevel.PREPARE, LiveRecoveryLevel.REOPEN, LiveRecoveryLevel.MANUAL),
            List(5) { behind.next(behindLiveWindow = true, supportsLiveWindow = true) },
        )
        val progressive = LiveRecoveryPolicy()
        // Without live-window support, the first attempt goes straight to PREPARE.
        assertEquals(LiveRecoveryLevel.PREPARE, progressive.next(behindLiveWindow = true, supportsLiveWindow = false))
        // These three calls use up the rest of the attempts before the budget is restored.
        repeat(3) { progressive.next(false, false) }
        // 60 s of unbroken advancing restores the attempt budget.
        progressive.sample(0L, advancing = true, playRequested = true, hasFrame = true, bufferedMs = 5_000L, idleOrEnded = false)
        progressive.sample(60_000L, advancing = true, playRequested = true, hasFrame = true, bufferedMs = 5_000L, idleOrEnded = false)
        assertEquals(LiveRecoveryLevel.PREPARE, progressive.next(false, false))
    }

    @Test
    fun liveRecoveryPolicyShowsTheBannerOnlyForAVisibleStall() {
        val policy = LiveRecoveryPolicy()
        fun stalled(now: Long, buffered: Long = 0L, play: Boolean = true, frame: Boolean = true, idle: Boolean = false) =
            policy.sample(now, advancing = false, playRequested = play, hasFrame = frame, bufferedMs = buffered, idleOrEnded = idle)
        // A stall counts only after 2_500 ms without progress: 2_499 is still false.
        assertFalse(stalled(0L))
        assertFalse(stalled(2_499L))
        assertTrue(stalled(2_500L))
        // Paused, no frame yet, or a buffer still holding data: no stall, and the clock restarts.
        assertFalse(stalled(3_000L, play = false))
        assertFalse(stalled(6_000L, frame = false))
        // 4_000 ms of buffered data keeps the clock reset, even though playback is not advancing.
        assertFalse(stalled(9_000L, buffered = 4_000L))
        assertFalse(stalled(10_000L, buffered = 4_000L, idle = true))
        // With the player idle or ended, the buffered data is disregarded. The stall clock
        // restarted at 10_000, so it fires at 12_500.
        assertTrue(stalled(12_500L, buffered = 4_000L, idle = true))
    }

    @Test
    fun episodeConsumptionSumsPlayingTimeSinceTheLastFinish() {
        var now = 1_000L
        val tracker = EpisodeConsumptionTracker { now }
        tracker.onPlayingChanged(true)
        now = 4_000L
        // A repeated playing=true does not restart the interval that began at 1_000.
        tracker.onPlayingChanged(true)
        now = 6_000L
        tracker.onPlayingChanged(false)
        now = 9_000L
        tracker.onPlayingChanged(true)
        now = 10_000L
        // 1_000→6_000 is 5_000 ms, plus 9_000→10_000 is 1_000 ms, for 6_000 ms.
        assertEquals(6_000L, tracker.finish())
        now = 12_500L
        // finish() restarts the count: playback still running since 10_000 gives 2_500 ms at
        // 12_500.
        assertEquals(2_500L, tracker.finish())
        tracker.onPlayingChanged(false)
        // Once paused, with nothing played since the last finish, the result is 0.
        assertEquals(0L, tracker.finish())
    }

    @Test
    fun interruptedPlaybackRestoreIsConsumedOncePerArm() {
        val restore = InProcessInterruptedPlaybackRestore()
        assertFalse(restore.consume())
        restore.arm()
        val pool = Executors.newFixedThreadPool(8)
        // Eight threads race for one arm, and exactly one of them may win.
        val results = pool.invokeAll(List(8) { Callable { restore.consume() } }).map { it.get() }
        pool.shutdown()
        assertEquals(1, results.count { it })
        restore.arm()
        assertTrue(restore.consume())
        assertFalse(restore.consume())
    }
}

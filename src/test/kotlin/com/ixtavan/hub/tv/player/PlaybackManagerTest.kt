/*
 * Drives PlaybackManager end to end: a real media player on Robolectric, HTTP media served by
 * SourceStandIn, and host decoders put in place before each test. The manager reports through
 * lambdas that append to the lists below, and the tests assert on those lists. runUntil moves the
 * main looper's clock in small steps until a condition holds. Coroutines on the Dispatchers.Main
 * scope, and the player's callbacks, only move forward while it does. tearDown releases the
 * manager before cancelling its scope and closing the source, and it resets the decoders so none
 * of this reaches the next test.
 */
package com.ixtavan.hub.tv.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import host.HostDecoders
import host.SourceStandIn
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Dispatchers.Main runs only
     * as the main looper is idled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val surface = Surface(SurfaceTexture(0))
    /**
     * Each entry is [id, code, position, error], as eventSink receives them. Position and error
     * may be null.
     */
    private val events = mutableListOf<List<Any?>>()
    private val health = mutableListOf<LiveChannelHealthObservation>()
    /**
     * Each entry is (id, position, duration). The movie test reads these in seconds, e.g. 4..5 for
     * a 4_000 ms restore and 10 for a 10_000 ms movie.
     */
    private val checkpoints = mutableListOf<Triple<String, Int, Int>>()
    private val terminal = mutableListOf<String>()
    private var manager: PlaybackManager? = null

    // Channel 1 and movies 7 and 8 exist at the source; any other id answers 404.
    private val source = SourceStandIn(
        catalogJson = """{"username":"u","password":"p","live_streams":[{"stream_id":1}],"vod_streams":[{"stream_id":7},{"stream_id":8}]}""",
        liveMedia = media("live.ts"),
        vodMedia = media("vod.mp4"),
    )
    private val base = source.baseUrl

    @Before
    fun installDecoders() = HostDecoders.install()

    @After
    fun tearDown() {
        // The player is released first, while its scope, source and surface still exist.
        manager?.release()
        scope.cancel()
        source.close()
        surface.release()
        HostDecoders.reset()
    }

    @Test
    fun liveChannelStartsAndReportsItsFirstFrame() {
        val live = manager(PlaybackProfile.LIVE, "$base/live/u/p/1.ts")
        live.prepare("ch1", live = true)
        runUntil(20_000) { health.isNotEmpty() }
        assertEquals(listOf("ch1", "PLAYBACK_STARTED", null, null), events.first())
        assertEquals(listOf(LiveChannelHealthObservation.FIRST_FRAME), health)
    }

    @Test
    fun movieStartsAtItsRestorePositionAndCheckpointsWithItsDuration() {
        val vod = manager(PlaybackProfile.VOD, "$base/movie/u/p/7.mp4")
        vod.prepare("m1", live = false, restorePositionMs = 4_000L)
        runUntil(20_000) { events.any { it[1] == "PLAYBACK_STARTED" } }
        val progress = requireNotNull(vod.progressSnapshot())
        // Preparation takes some time after the 4_000 ms restore point, so up to a second of play
        // is allowed.
        assertTrue(progress.positionMs in 4_000L..5_000L)
        assertEquals(10_000L, progress.durationMs)
        runUntil(1_000) { vod.player.isPlaying }
        // Pausing is what makes a checkpoint appear in this test.
        vod.pause()
        runUntil(1_000) { checkpoints.isNotEmpty() }
        assertEquals("m1", checkpoints.last().first)
        assertTrue(checkpoints.last().second in 4..5)
        assertEquals(10, checkpoints.last().third)
    }

    @Test
    fun movieWithSoundPlaysToItsEndWithItsAudioTrackSelected() {
        val vod = manager(PlaybackProfile.VOD, "$base/movie/u/p/7.mp4")
        vod.prepare("m1", live = false, restorePositionMs = 6_000L)
        // The audio sink plays out in real time: the clock is advanced no faster than the wall clock.
        runUntil(20_000, realMsPerStep = 20) { events.any { it[1] == "PLAYBACK_COMPLETED" || it[1] == "PLAYBACK_FAILED" } }
        assertEquals(listOf("m1", "PLAYBACK_COMPLETED", 10, null), events.last())
        assertTrue(vod.player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
    }

    @Test
    fun anItemChosenDuringARetryIsNeitherFailedNorReplacedByThatRetry() {
        // Counts how often m404 is resolved. The first call returns a URL that answers 404, and
        // any later call suspends forever.
        var m404Resolutions = 0
        var refreshing = false
        // Holds every progress flush until the test completes it, so the user retry stays
        // suspended while m8 is chosen.
        val flushGate = CompletableDeferred<Unit>()
        // Holds m8's URL resolution, so the retry gets to run before m8 can start.
        val m8Gate = CompletableDeferred<Unit>()
        val vod = manager(
            PlaybackProfile.VOD,
            url = "",
            resolver = { id ->
                // Movie 404's second retry asks for a fresh URL that never comes.
                if (id == "m404" && m404Resolutions++ > 0) { refreshing = true; awaitCancellation() }
                if (id == "m8") m8Gate.await()
                listOf("$base/movie/u/p/${id.drop(1)}.mp4")
            },
            flush = { _, _, _ -> flushGate.await() },
        )
        vod.prepare("m404", live = false)
        // Reached once the second resolution of m404 is under way and will never return.
        runUntil(20_000) { refreshing }
        vod.prepare("m7", live = false)
        runUntil(20_000) { events.any { it[0] == "m7" && it[1] == "PLAYBACK_STARTED" } }
        // Switching to m7 must not let m404's stuck retry report a failure or a terminal error.
        assertTrue(events.none { it[1] == "PLAYBACK_FAILED" } && terminal.isEmpty())
        // A user retry of movie 7 waits on its progress flush while movie 8 is chosen.
        assertTrue(vod.retryFromUser())
        vod.prepare("m8", live = false)
        // Order matters: the flush is released first and the looper idled, so the stale retry
        // resumes before m8 can start.
        flushGate.complete(Unit)
        shadowOf(Looper.getMainLooper()).idle()
        m8Gate.complete(Unit)
        runUntil(20_000) { events.any { it[0] == "m8" && it[1] == "PLAYBACK_STARTED" } }
        // The player ends on m8's URL, so the resumed retry of m7 did not replace the newer item.
        assertEquals("$base/movie/u/p/8.mp4", vod.player.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun liveSourceAnswering404EscalatesToManualRetry() {
        val live = manager(PlaybackProfile.LIVE, "$base/live/u/p/404.ts")
        live.prepare("ch9", live = true)
        // Live recovery steps through several levels before giving up, which takes more simulated
        // time than a normal start.
        runUntil(120_000) { terminal.isNotEmpty() }
        assertEquals(listOf("ch9", "PLAYBACK_FAILED", null, "LIVE_RECOVERY_EXHAUSTED"), events.last())
        assertEquals(listOf(LiveChannelHealthObservation.NO_RESPONSE), health)
        // Only one terminal message reaches the sink.
        assertEquals(listOf("Conteúdo temporariamente indisponível."), terminal)
    }

    @Test
    fun channelProbeSeesAFrameOnAGoodChannelAndNothingOnADeadOne() {
        // The probe runs apart from any PlaybackManager. Channel 1 is in the source's catalog and
        // channel 2 is not.
        val probe = Media3LiveChannelProbe(context, lowRam = false)
        val good = scope.async { probe.test("$base/live/u/p/1.ts") }
        runUntil(20_000) { good.isCompleted }
        assertEquals(LiveChannelHealthObservation.FIRST_FRAME, good.getCompleted())
        val dead = scope.async { probe.test("$base/live/u/p/2.ts") }
        runUntil(20_000) { dead.isCompleted }
        assertEquals(LiveChannelHealthObservation.NO_RESPONSE, dead.getCompleted())
    }

    /**
     * Builds a manager whose sinks append to the lists above. It also records the manager so
     * tearDown can release it.
     */
    private fun manager(
        profile: PlaybackProfile,
        url: String,
        resolver: suspend (String) -> List<String> = { listOf(url) },
        flush: suspend (String, Int, Int) -> Unit = { _, _, _ -> },
    ) = PlaybackManager(
        context = context,
        scope = scope,
        urlResolver = resolver,
        flushProgressSink = flush,
        eventSink = { id, code, position, error -> events += listOf(id, code, position, error) },
        checkpointSink = { id, position, duration -> checkpoints += Triple(id, position, duration) },
        terminalErrorSink = { terminal += it },
        timelineSink = { _, _ -> },
        healthObservationSink = { health += it },
        playbackProfile = profile,
    ).also {
        // A video surface is set on the player before prepare() is called.
        it.player.setVideoSurface(surface)
        manager = it
    }

    /**
     * Reads a media file from the test resources. requireNotNull fails the test if the file is
     * missing.
     */
    private fun media(name: String): ByteArray =
        requireNotNull(javaClass.getResourceAsStream("/media/$name")).use { it.readBytes() }

    /** Advances the main looper's clock in 20 ms steps, letting the player's threads run between. */
    private fun runUntil(timeoutMs: Long, realMsPerStep: Long = 1, condition: () -> Boolean) {
        var elapsed = 0L
        while (!condition()) {
            // The failure message includes the events and health recorded so far, so a timeout
            // shows how far playback got.
            check(elapsed < timeoutMs) { "not reached within $timeoutMs ms; events=$events health=$health" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Real sleep lets the player's own threads progress between virtual steps. The
            // simulated time still counts 20 ms per step.
            Thread.sleep(realMsPerStep)
            elapsed += 20
        }
    }
}

/*
 * Times named intervals between paired start and finish calls and logs their elapsed milliseconds,
 * along with heap usage and per-surface recomposition counts. start stores
 * SystemClock.elapsedRealtime under a metric key, and finish removes that key and logs the
 * difference. A finish with no matching start, or a second finish for the same start, therefore
 * logs nothing. playbackRequested opens three timers that the later playback callbacks close.
 * Every method first checks enabled, which returns false, so no call records or logs anything.
 */
package com.ixtavan.hub.tv.diagnostics

import android.os.SystemClock
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local-only diagnostics. Not enabled by default.
 */
object DebugLocalPerformance {
    private const val TAG = "IxtaVanPerf"
    private val enabled: Boolean
        get() = false

    /**
     * Start times in elapsedRealtime milliseconds, keyed by metric name. A repeated start for the
     * same key overwrites the earlier time.
     */
    private val startedAt = ConcurrentHashMap<String, Long>()
    /**
     * Running count of composition calls for each surface name. The map lets calls from different
     * threads share one counter per surface.
     */
    private val recompositions = ConcurrentHashMap<String, AtomicInteger>()

    fun appLaunchStarted() = start("app_to_home")

    fun homeVisible(catalogItems: Int) {
        finish("app_to_home", "home_visible catalog_items=$catalogItems")
        memory("home_visible")
    }

    fun sectionOpened(section: String) = start("section_$section")

    fun catalogLoaded(section: String, elapsedMs: Long, categories: Int, items: Int) {
        if (!enabled) return
        Log.d(TAG, "metric=catalog_loaded section=$section elapsed_ms=$elapsedMs categories=$categories items=$items")
        // The log line above reports the caller's elapsedMs, while this finish measures the time
        // since sectionOpened was called for the same section.
        finish("section_$section", "section_ready section=$section")
    }

    fun databaseQuery(kind: String, elapsedMs: Long, returned: Int) {
        if (enabled) Log.d(TAG, "metric=sqlite_query kind=$kind elapsed_ms=$elapsedMs returned=$returned")
    }

    fun playbackRequested() {
        start("playback_url")
        start("playback_buffering")
        start("playback_first_frame")
    }

    fun playbackUrlReady() = finish("playback_url", "playback_url_ready")
    fun playbackBuffering() = finish("playback_buffering", "playback_buffering")
    fun playbackFirstFrame() {
        finish("playback_first_frame", "playback_first_frame")
        memory("playback_first_frame")
    }

    /**
     * This shares the first-frame timer with playbackFirstFrame, so whichever runs first logs and
     * the other finds no start.
     */
    fun playbackTimeout() = finish("playback_first_frame", "playback_first_frame_timeout")

    fun networkRequest(elapsedMs: Long, success: Boolean) {
        if (enabled) Log.d(TAG, "metric=network_request elapsed_ms=$elapsedMs success=$success")
    }

    fun composition(surface: String) {
        if (!enabled) return
        val count = recompositions.getOrPut(surface) { AtomicInteger() }.incrementAndGet()
        // Logs only on every tenth call per surface, for example at counts 10, 20 and 30.
        if (count % 10 == 0) Log.d(TAG, "metric=recompositions surface=$surface count=$count")
    }

    private fun start(metric: String) {
        if (enabled) startedAt[metric] = SystemClock.elapsedRealtime()
    }

    private fun finish(metric: String, label: String) {
        if (!enabled) return
        // Removing the key means each start logs at most once.
        val started = startedAt.remove(metric) ?: return
        Log.d(TAG, "metric=$label elapsed_ms=${SystemClock.elapsedRealtime() - started}")
    }

    private fun memory(label: String) {
        if (!enabled) return
        val runtime = Runtime.getRuntime()
        // Integer division by 1,048,576 bytes per MiB truncates; for example, 52,900,000 used
        // bytes logs as 50.
        val used = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L
        val max = runtime.maxMemory() / 1_048_576L
        Log.d(TAG, "metric=memory label=$label heap_used_mb=$used heap_max_mb=$max")
    }
}

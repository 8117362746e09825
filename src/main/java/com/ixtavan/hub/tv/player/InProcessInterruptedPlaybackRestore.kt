package com.ixtavan.hub.tv.player

import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-memory flag set when an interrupted playback was checkpointed: consume() answers true once
 * per arm(), from any thread.
 */
internal class InProcessInterruptedPlaybackRestore {
    private val armed = AtomicBoolean(false)

    fun arm() = armed.set(true)

    fun consume(): Boolean = armed.compareAndSet(true, false)
}

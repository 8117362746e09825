/*
 * Guards authorization with a generation counter: a caller takes a snapshot, and authorize or
 * requireCurrent throws CancellationException if deny ran after it. Every method locks the
 * instance, so deny and authorize never interleave.
 */
package com.ixtavan.hub.tv.data

import java.util.concurrent.CancellationException

class DeviceAuthorizationGate(
    private val readDenied: () -> Boolean,
    private val writeDenied: (Boolean) -> Unit,
) {
    private var generation = 0L

    @Synchronized
    fun snapshot(): Long = generation

    @Synchronized
    fun denied(): Boolean = readDenied()

    @Synchronized
    fun deny() {
        generation += 1
        writeDenied(true)
    }

    @Synchronized
    fun requireCurrent(expected: Long) {
        if (generation != expected) {
            throw CancellationException("Device authorization changed")
        }
    }

    @Synchronized
    fun authorize(expected: Long) {
        requireCurrent(expected)
        writeDenied(false)
    }
}

package com.ixtavan.hub.tv.diagnostics

import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Logs focus, D-pad and press events of catalog cards, one key=value line each. Lines of one press
 * share its sequence id.
 */
object TvInteractionDiagnostics {
    private const val TAG = "IxtaVanInteraction"
    private val enabled: Boolean
        get() = true
    private val sequence = AtomicLong()

    fun nextSequence(): Long = sequence.incrementAndGet()

    fun focus(state: String, action: String, itemId: String) =
        log("event=focus state=$state action=$action item=$itemId")

    fun dpad(sequence: Long, key: String, phase: String, repeatCount: Int, action: String, itemId: String) =
        log("event=dpad seq=$sequence key=$key phase=$phase repeat=$repeatCount action=$action item=$itemId")

    fun press(sequence: Long?, state: String, itemId: String, reason: String? = null) =
        log("event=press seq=${sequence ?: "none"} state=$state item=$itemId" + (reason?.let { " reason=$it" } ?: ""))

    private fun log(message: String) {
        if (enabled) Log.d(TAG, message)
    }
}

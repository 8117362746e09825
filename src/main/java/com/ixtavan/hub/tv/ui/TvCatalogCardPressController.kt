/*
 * Follows one card's key press to tell a click from a long press: onKeyDown starts a press,
 * onLongPress turns it into a favorite toggle, onKeyUp records the release, and onNativeClick
 * decides whether the following click activates the card.
 */
package com.ixtavan.hub.tv.ui

internal class TvCatalogCardPressController(val itemId: String) {
    var sequenceId: Long? = null
        private set
    var state: PressState = PressState.IDLE
        private set

    fun onKeyDown(sequence: Long): Boolean {
        // A new press after a released long press starts afresh, but a press still held is refused
        // with false and keeps its first sequence.
        if (state == PressState.LONG_PRESS_RELEASED) reset()
        if (state == PressState.STARTED || state == PressState.LONG_PRESS_HANDLED) return false
        sequenceId = sequence
        state = PressState.STARTED
        return true
    }

    fun onLongPress(): CatalogPrimaryAction {
        if (state != PressState.STARTED) return CatalogPrimaryAction.NONE
        state = PressState.LONG_PRESS_HANDLED
        return CatalogPrimaryAction.TOGGLE_FAVORITE
    }

    fun onKeyUp() {
        state = when (state) {
            PressState.STARTED -> PressState.RELEASED
            PressState.LONG_PRESS_HANDLED -> PressState.LONG_PRESS_RELEASED
            else -> state
        }
    }

    // The click that follows a handled long press is swallowed instead of activating the card.
    fun onNativeClick(): NativeClickDecision = when (state) {
        // With the key still held, the state is kept, so a later click is swallowed too until one
        // arrives after release.
        PressState.LONG_PRESS_HANDLED -> NativeClickDecision.CONSUME_LONG_PRESS_RESIDUAL
        PressState.LONG_PRESS_RELEASED -> {
            reset()
            NativeClickDecision.CONSUME_LONG_PRESS_RESIDUAL
        }
        else -> {
            reset()
            NativeClickDecision.ACTIVATE
        }
    }

    fun cancel() {
        if (state != PressState.IDLE) state = PressState.CANCELLED
        sequenceId = null
    }

    fun reset() {
        state = PressState.IDLE
        sequenceId = null
    }
}

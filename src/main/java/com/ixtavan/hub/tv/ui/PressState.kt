/*
 * Stages one card key press moves through, long press included.
 */
package com.ixtavan.hub.tv.ui

internal enum class PressState {
    IDLE,
    STARTED,
    RELEASED,
    LONG_PRESS_HANDLED,
    LONG_PRESS_RELEASED,
    CANCELLED
}

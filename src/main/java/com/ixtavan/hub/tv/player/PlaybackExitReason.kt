/*
 * The two ways a playback session can end: the user exits, or the system interrupts it.
 */
package com.ixtavan.hub.tv.player

enum class PlaybackExitReason {
    USER_EXIT,
    SYSTEM_INTERRUPTION,
}

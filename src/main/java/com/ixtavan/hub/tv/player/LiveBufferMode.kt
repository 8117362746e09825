package com.ixtavan.hub.tv.player

/**
 * Buffer tier of a live session: LiveSessionHealth moves from NORMAL to PROTECTED on a fault and to
 * RESCUE on repeated faults, and back down after healthy playback.
 */
enum class LiveBufferMode {
    NORMAL,
    PROTECTED,
    RESCUE
}

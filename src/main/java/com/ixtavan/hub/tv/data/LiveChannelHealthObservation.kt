package com.ixtavan.hub.tv.data

/** Outcome of a single live channel playback check. */
enum class LiveChannelHealthObservation {
    FIRST_FRAME,
    /**
     * Two in a row confirm BLACK_SCREEN rather than NO_RESPONSE.
     */
    READY_WITHOUT_FRAME,
    NO_RESPONSE
}

package com.ixtavan.hub.tv.data

/** Operational health state of a live channel. */
enum class LiveChannelHealthStatus {
    UNTESTED,
    WORKING,
    /**
     * BLACK_SCREEN and NO_RESPONSE are hidden from operational views.
     */
    BLACK_SCREEN,
    NO_RESPONSE
}

/*
 * Maps a probe timeout to an observation: READY_WITHOUT_FRAME if the stream had reached ready,
 * otherwise NO_RESPONSE.
 */
package com.ixtavan.hub.tv.player

import com.ixtavan.hub.tv.data.LiveChannelHealthObservation

internal object LiveChannelProbePolicy {
    fun timeoutObservation(reachedReady: Boolean): LiveChannelHealthObservation =
        if (reachedReady) LiveChannelHealthObservation.READY_WITHOUT_FRAME
        else LiveChannelHealthObservation.NO_RESPONSE
}

/*
 * Tests one stream URL; the coordinator calls cancel after each test and when stopping.
 */
package com.ixtavan.hub.tv.player

import com.ixtavan.hub.tv.data.LiveChannelHealthObservation
import java.net.MalformedURLException

internal interface LiveChannelProbe {
    @Throws(MalformedURLException::class)
    suspend fun test(url: String): LiveChannelHealthObservation
    fun cancel()
}

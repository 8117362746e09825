package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.LiveChannelHealthObservation

/**
 * Records a live health observation and refreshes the live projection the catalog shows.
 */
internal class LiveHealthStatusHandler(
    private val viewModel: PlayerViewModel,
) : suspend (String, LiveChannelHealthObservation) -> Unit {
    override suspend fun invoke(itemId: String, observation: LiveChannelHealthObservation) {
        viewModel.recordLiveHealthAndRefresh(itemId, observation)
    }
}

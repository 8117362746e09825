package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.LocalPlaybackDescriptor

/**
 * The next live channel due for a health check, or null when none is due.
 */
internal fun loadLiveHealthDescriptor(model: PlayerViewModel, nowEpochMs: Long): LocalPlaybackDescriptor? =
    model.repository.nextLiveChannelForHealth(nowEpochMs)

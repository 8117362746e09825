package com.ixtavan.hub.tv.ui

import com.ixtavan.hub.tv.data.DeviceApi
import com.ixtavan.hub.tv.data.DeviceSession

/**
 * Refresh slot of the device session manager: exchanges the current token for a new session.
 */
internal class DeviceSessionRefresher(
    private val api: DeviceApi,
) : suspend (String, String) -> DeviceSession {
    override suspend fun invoke(installationId: String, token: String): DeviceSession =
        api.refreshSession(installationId, token)
}

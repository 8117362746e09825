/*
 * Device token and its expiry text, which DeviceSessionManager reads back with Instant.parse.
 */
package com.ixtavan.hub.tv.data

data class DeviceSession(val token: String, val expiresAt: String)

/*
 * Persists the device token and expiry; a false save makes validToken keep the old token.
 */
package com.ixtavan.hub.tv.data

interface DeviceSessionStorage {
    fun deviceToken(): String?
    fun deviceTokenExpiresAt(): String?
    fun saveDeviceSession(token: String, expiresAt: String): Boolean
}

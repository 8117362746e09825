/*
 * How validToken resolved the token; ROTATED only after the refreshed session was saved.
 */
package com.ixtavan.hub.tv.data

enum class DeviceSessionStatus {
    CURRENT,
    ROTATED,
    DEVICE_REAUTH_REQUIRED,
}

/*
 * Result of validToken; token is null on DEVICE_REAUTH_REQUIRED, or when none is stored.
 */
package com.ixtavan.hub.tv.data

data class DeviceSessionResolution(
    val status: DeviceSessionStatus,
    val token: String?,
)

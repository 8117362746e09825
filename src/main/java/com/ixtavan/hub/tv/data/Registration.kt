/*
 * Activation code, URL, device reference, expiry and polling interval in seconds.
 */
package com.ixtavan.hub.tv.data

data class Registration(
    val activationCode: String,
    val activationUrl: String,
    val deviceReference: String,
    val expiresAt: String,
    val pollingIntervalSeconds: Int,
)

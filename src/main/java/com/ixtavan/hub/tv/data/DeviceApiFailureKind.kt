/*
 * Categories of device API failure, each with a lowercase log label.
 */
package com.ixtavan.hub.tv.data

internal enum class DeviceApiFailureKind(val logValue: String) {
    URL("url"),
    DNS("dns"),
    TLS("tls"),
    CONNECTION("connection"),
    TIMEOUT("timeout"),
    PARSING("parsing"),
    BUSINESS("business"),
    UNKNOWN("unknown"),
}

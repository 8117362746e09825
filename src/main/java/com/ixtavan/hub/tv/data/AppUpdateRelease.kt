package com.ixtavan.hub.tv.data

/**
 * sha256 is the lowercase hex digest of the APK at apkUrl.
 */
data class AppUpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)

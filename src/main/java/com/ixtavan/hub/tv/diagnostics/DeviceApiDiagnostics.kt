/*
 * Logs the start, response and failure of device-API requests under one tag, and only in DEBUG
 * builds. Each URL is logged as the string that safeDeviceApiUrl returns, not directly.
 */
package com.ixtavan.hub.tv.diagnostics

import android.util.Log

import com.ixtavan.hub.tv.BuildConfig
import com.ixtavan.hub.tv.data.deviceApiFailureKind
import com.ixtavan.hub.tv.data.safeDeviceApiUrl

import java.net.URL

/**
 * Device-API request tracing, logged only in DEBUG builds.
 */
object DeviceApiDiagnostics {
    private const val TAG = "IxtaVanApi"
    private val enabled: Boolean
        get() = BuildConfig.DEBUG

    fun requestStarted(method: String, url: URL) {
        if (enabled) Log.d(TAG, "event=request_start method=$method url=${safeDeviceApiUrl(url)}")
    }

    fun responseReceived(method: String, url: URL, status: Int, elapsedMs: Long) {
        if (enabled) {
            Log.d(
                TAG,
                "event=response method=$method url=${safeDeviceApiUrl(url)} status=$status elapsed_ms=$elapsedMs",
            )
        }
    }

    /**
     * A null url logs as "<not-built>". The failure is logged at error level with the category
     * from deviceApiFailureKind and the exception's simple class name, not its message.
     */
    fun requestFailed(method: String, url: URL?, error: Throwable, elapsedMs: Long) {
        if (!enabled) return
        Log.e(
            TAG,
            "event=request_failure method=$method url=${url?.let { safeDeviceApiUrl(it) } ?: "<not-built>"} " +
                "category=${deviceApiFailureKind(error).logValue} exception=${error::class.java.simpleName} " +
                "elapsed_ms=$elapsedMs",
        )
    }
}

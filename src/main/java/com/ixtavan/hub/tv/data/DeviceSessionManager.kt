package com.ixtavan.hub.tv.data

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Typed Long by the L suffix, so it matches java.time day arithmetic without conversion.
 */
const val DEVICE_TOKEN_REFRESH_MARGIN_DAYS = 30L

/**
 * Hands out the stored device token, rotating it once it is within DEVICE_TOKEN_REFRESH_MARGIN_DAYS
 * of its expiry. Calls are serialized, so concurrent callers never rotate the same token twice.
 */
class DeviceSessionManager(
    private val storage: DeviceSessionStorage,
    private val refresh: suspend (installationId: String, token: String) -> DeviceSession,
) {
    private val mutex = Mutex()

    suspend fun validToken(installationId: String): DeviceSessionResolution = mutex.withLock {
        val token = storage.deviceToken() ?: return@withLock DeviceSessionResolution(DeviceSessionStatus.CURRENT, null)
        val rawExpiry = storage.deviceTokenExpiresAt()
            ?: return@withLock DeviceSessionResolution(DeviceSessionStatus.CURRENT, token)
        val expiresAt = runCatching { Instant.parse(rawExpiry) }.getOrNull()
        val now = Instant.now()
        if (expiresAt != null && !now.isBefore(expiresAt)) {
            return@withLock DeviceSessionResolution(DeviceSessionStatus.DEVICE_REAUTH_REQUIRED, null)
        }
        // An unparseable expiry is refreshed, as if it were due.
        if (expiresAt != null && now.isBefore(expiresAt.minus(DEVICE_TOKEN_REFRESH_MARGIN_DAYS, ChronoUnit.DAYS))) {
            return@withLock DeviceSessionResolution(DeviceSessionStatus.CURRENT, token)
        }
        val rotated = try {
            refresh(installationId, token)
        } catch (error: ApiException) {
            if (error.statusCode in setOf(401, 403)) {
                return@withLock DeviceSessionResolution(DeviceSessionStatus.DEVICE_REAUTH_REQUIRED, null)
            }
            null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A network failure keeps the current token, which is still valid until its expiry.
            null
        }
        if (rotated != null && storage.saveDeviceSession(rotated.token, rotated.expiresAt)) {
            DeviceSessionResolution(DeviceSessionStatus.ROTATED, rotated.token)
        } else {
            DeviceSessionResolution(DeviceSessionStatus.CURRENT, token)
        }
    }
}

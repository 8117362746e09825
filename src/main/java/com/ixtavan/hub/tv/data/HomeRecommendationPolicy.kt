/*
 * Turns thirty-minute time slots plus a catalog seed into a rotating offset.
 */
package com.ixtavan.hub.tv.data

object HomeRecommendationPolicy {
    const val ROTATION_INTERVAL_MS: Long = 30L * 60L * 1000L

    fun rotationSlot(nowEpochMs: Long): Long {
        return Math.floorDiv(nowEpochMs.coerceAtLeast(0L), ROTATION_INTERVAL_MS)
    }

    fun offset(nowEpochMs: Long, catalogSeed: Long, total: Int): Int {
        if (total <= 1) return 0
        // floorMod stays within 0 until total even for negative seeds: slot 5, seed -7, total 4
        // gives 2.
        return Math.floorMod(rotationSlot(nowEpochMs) + catalogSeed, total.toLong()).toInt()
    }
}

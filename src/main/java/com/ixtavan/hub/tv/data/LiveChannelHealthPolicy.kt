/*
 * apply turns each playback observation into a new record built from the previous one,
 * recheckDelay and interChannelDelay space out later checks, and isOperationallyVisible judges the
 * resulting status. A first frame always resets the record to WORKING with no pending failure;
 * until a failure is confirmed, the channel keeps its previous status, or UNTESTED when it has
 * none.
 */
package com.ixtavan.hub.tv.data

/**
 * Confirms a failure only after two matching playback outcomes.
 */
object LiveChannelHealthPolicy {
    const val REGULAR_INTER_CHANNEL_DELAY_MS = 2_000L
    const val LOW_RAM_INTER_CHANNEL_DELAY_MS = 5_000L
    const val CANDIDATE_RECHECK_DELAY_MS = 60_000L
    const val CONFIRMED_RECHECK_DELAY_MS = 24L * 60L * 60L * 1_000L

    /**
     * A null status counts as visible, as do UNTESTED and WORKING.
     */
    fun isOperationallyVisible(status: LiveChannelHealthStatus?): Boolean {
        return status != LiveChannelHealthStatus.BLACK_SCREEN &&
            status != LiveChannelHealthStatus.NO_RESPONSE
    }

    fun apply(
        catalogItemId: String,
        previous: LiveChannelHealthRecord?,
        observation: LiveChannelHealthObservation,
        checkedAt: Long
    ): LiveChannelHealthRecord {
        if (observation == LiveChannelHealthObservation.FIRST_FRAME) {
            return LiveChannelHealthRecord(
                catalogItemId = catalogItemId,
                status = LiveChannelHealthStatus.WORKING,
                pendingFailure = null,
                consecutiveFailureCount = 0,
                lastCheckedAt = checkedAt
            )
        }
        val repeatFailure = previous?.pendingFailure == observation
        // repeatFailure can only be true when previous is non-null, since observation is never
        // null; a different failure kind restarts the count at 1.
        val confirmations = if (repeatFailure) previous.consecutiveFailureCount + 1 else 1
        val confirmed = confirmations >= 2
        // Example: NO_RESPONSE twice gives count 1 with the old status, then count 2 with status
        // NO_RESPONSE.
        val status = when {
            confirmed && observation == LiveChannelHealthObservation.READY_WITHOUT_FRAME ->
                LiveChannelHealthStatus.BLACK_SCREEN
            confirmed -> LiveChannelHealthStatus.NO_RESPONSE
            previous == null -> LiveChannelHealthStatus.UNTESTED
            else -> previous.status
        }
        return LiveChannelHealthRecord(catalogItemId, status, observation, confirmations, checkedAt)
    }

    fun recheckDelay(record: LiveChannelHealthRecord?): Long {
        return when {
            record == null -> 0L
            // A single unconfirmed failure is retried after a minute; confirmed failures and
            // working channels wait a day.
            record.pendingFailure != null && record.consecutiveFailureCount < 2 -> CANDIDATE_RECHECK_DELAY_MS
            else -> CONFIRMED_RECHECK_DELAY_MS
        }
    }

    fun interChannelDelay(lowRam: Boolean): Long {
        return if (lowRam) LOW_RAM_INTER_CHANNEL_DELAY_MS else REGULAR_INTER_CHANNEL_DELAY_MS
    }
}

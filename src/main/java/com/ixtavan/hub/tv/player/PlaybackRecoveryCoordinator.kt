/*
 * Every state change increments generation. A reconnect banner check scheduled with the token from
 * beginBuffering therefore goes stale as soon as anything else happens. For example,
 * beginBuffering returns 5, then beginAutomaticRetry raises it to 6, and showReconnect(5) returns
 * false. Once requireManualRetry is called, automatic retries stay blocked until beginManualRetry,
 * playbackAdvanced or reset clears the flag.
 */
package com.ixtavan.hub.tv.player

/**
 * Coordonne les tentatives qui remplacent un Player Media3 définitivement
 * terminé. Une seule reconstruction peut être demandée à la fois ; une erreur
 * de la tentative précédente ne redéclenche donc pas une boucle infinie.
 */
internal class PlaybackRecoveryCoordinator {
    private var recovering = false
    private var automaticRetryInFlight = false
    private var manualRetryInFlight = false
    private var manualRetryRequired = false
    private var generation = 0L

    val isRecovering: Boolean
        get() = recovering

    fun beginBuffering(): Long {
        recovering = true
        generation += 1
        return generation
    }

    /**
     * True only if recovery is still active and no transition has happened since the token was
     * issued.
     */
    fun showReconnect(pendingGeneration: Long): Boolean =
        recovering && generation == pendingGeneration

    fun beginAutomaticRetry(): Boolean {
        // Refused while any attempt is running or a manual retry is required, so repeated errors
        // cannot chain automatic rebuilds.
        if (automaticRetryInFlight || manualRetryInFlight || manualRetryRequired) return false
        recovering = true
        automaticRetryInFlight = true
        generation += 1
        return true
    }

    fun automaticAttemptFinished() {
        automaticRetryInFlight = false
    }

    fun requireManualRetry() {
        recovering = true
        automaticRetryInFlight = false
        manualRetryInFlight = false
        manualRetryRequired = true
        generation += 1
    }

    fun beginManualRetry(): Boolean {
        // Allowed even when a manual retry is required, since this call is what clears that
        // requirement.
        if (automaticRetryInFlight || manualRetryInFlight) return false
        recovering = true
        manualRetryInFlight = true
        manualRetryRequired = false
        generation += 1
        return true
    }

    fun playbackAdvanced(): Boolean {
        // Reports whether any recovery was underway, which lets the caller hide the banner only
        // when it was showing.
        val wasRecovering = recovering || automaticRetryInFlight || manualRetryInFlight
        recovering = false
        automaticRetryInFlight = false
        manualRetryInFlight = false
        manualRetryRequired = false
        generation += 1
        return wasRecovering
    }

    fun reset() {
        recovering = false
        automaticRetryInFlight = false
        manualRetryInFlight = false
        manualRetryRequired = false
        generation += 1
    }
}

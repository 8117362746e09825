/*
 * Holds one snapshot of repair progress: the current phase, the outcome once known, and whether
 * the repair is deep.
 */
package com.ixtavan.hub.tv.player

data class RepairState(
    val phase: RepairPhase = RepairPhase.IDLE,
    val result: RepairResult? = null,
    val deepRepair: Boolean = false
) {
    /**
     * Computed on each read, so it always matches phase; IDLE and any phase missing from
     * RUNNING_PHASES count as not running.
     */
    val running: Boolean
        get() = phase in RUNNING_PHASES

    companion object {
        private val RUNNING_PHASES = setOf(
            RepairPhase.PREPARING,
            RepairPhase.CHECKING_CONNECTION,
            RepairPhase.CHECKING_ECOPLAYER,
            RepairPhase.CHECKING_SOURCE,
            RepairPhase.CLEANING_TEMPORARY_STATE,
            RepairPhase.REFRESHING_CONFIGURATION,
            RepairPhase.PREPARING_FULL_UPDATE,
            RepairPhase.UPDATING_CONTENT,
            RepairPhase.ORGANIZING_CONTENT,
            RepairPhase.RESTORING_HISTORY,
            RepairPhase.CHECKING_PLAYER,
            RepairPhase.FINALIZING,
            RepairPhase.RETRYING
        )
    }
}

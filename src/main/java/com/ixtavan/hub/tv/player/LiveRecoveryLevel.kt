package com.ixtavan.hub.tv.player

/**
 * Niveles de recuperación de la reproducción en directo.
 */
enum class LiveRecoveryLevel {
    /**
     * Declaration order fixes ordinal() and compareTo results between levels.
     */
    LIVE_WINDOW,
    PREPARE,
    REOPEN,
    MANUAL
}

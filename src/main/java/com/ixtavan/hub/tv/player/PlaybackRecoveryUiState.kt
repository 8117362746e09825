package com.ixtavan.hub.tv.player

/**
 * Visibilité de la bannière de reconnexion affichée pendant la reprise de la lecture.
 */
enum class PlaybackRecoveryUiState {
    /**
     * RECONNECTING shows the banner while recovery runs.
     */
    HIDDEN,
    RECONNECTING,
}

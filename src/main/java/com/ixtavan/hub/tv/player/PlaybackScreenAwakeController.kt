package com.ixtavan.hub.tv.player

import android.view.Window
import android.view.WindowManager

/**
 * Maintient l'écran allumé via le drapeau de la fenêtre. Le drapeau Android est idempotent.
 */
class PlaybackScreenAwakeController(
    private val window: Window,
) {
    fun acquire() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Clears the flag outright; acquire calls are not counted.
     */
    fun release() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/*
 * Turns a screen size in dp into safe margins and keyboard size and placement, each a fraction of
 * width or height clamped to a range.
 */
package com.ixtavan.hub.tv.ui

internal fun tvLayoutProfile(widthDp: Float, heightDp: Float): TvLayoutProfile {
    val safeHorizontal = (widthDp * 0.035f).coerceIn(24f, 64f)
    val safeVertical = (heightDp * 0.030f).coerceIn(14f, 36f)
    // Both dimensions must clear the threshold: 1280x720 gives SIDE, while 1280x600 gives BOTTOM.
    val placement = if (widthDp >= 1160f && heightDp >= 620f) {
        KeyboardPlacement.SIDE
    } else {
        KeyboardPlacement.BOTTOM
    }

    return TvLayoutProfile(
        safeHorizontalDp = safeHorizontal,
        safeVerticalDp = safeVertical,
        keyboardPlacement = placement,
        keyboardWidthDp = (widthDp * 0.35f).coerceIn(380f, 480f),
        keyboardHeightDp = (heightDp * 0.38f).coerceIn(184f, 270f),
    )
}

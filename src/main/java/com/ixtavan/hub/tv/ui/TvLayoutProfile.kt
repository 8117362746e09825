/*
 * Carries the margins and keyboard geometry that tvLayoutProfile derives, all in dp.
 */
package com.ixtavan.hub.tv.ui

internal data class TvLayoutProfile(
    val safeHorizontalDp: Float,
    val safeVerticalDp: Float,
    val keyboardPlacement: KeyboardPlacement,
    val keyboardWidthDp: Float,
    val keyboardHeightDp: Float,
)

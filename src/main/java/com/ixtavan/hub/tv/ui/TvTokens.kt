/*
 * Fixed sizes shared across the TV screens; unlike TvLayoutProfile, none of them change with
 * screen dimensions.
 */
package com.ixtavan.hub.tv.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TvTokens {
    val topBarHeight = 56.dp
    val screenGap = 14.dp
    val sectionGap = 12.dp
    val controlGap = 8.dp
    val cornerRadius = 12.dp
    val compactButtonHeight = 42.dp
    /**
     * Keys and controls get fixed heights here, while the keyboard panel's overall size comes from
     * TvLayoutProfile.
     */
    val keyboardKeyHeight = 28.dp
    val keyboardControlHeight = 32.dp
    val homeMenuHeight = 106.dp
    val homeMenuCardWidth = 168.dp
    val catalogCardWidth = 146.dp
    val catalogCardHeight = 202.dp
    val posterDetailWidth = 190.dp
    val posterDetailHeight = 274.dp

    /**
     * Text sizes are in sp, so they follow the user's font scale, while the sizes above are dp and
     * do not.
     */
    val eyebrowText = 11.sp
    val secondaryText = 14.sp
    val bodyText = 15.sp
    val keyboardKeyText = 12.sp
    val keyboardKeyLineHeight = 14.sp
    val keyboardControlText = 10.sp
    val keyboardControlLineHeight = 12.sp
    val cardTitleText = 14.sp
    val sectionTitleText = 27.sp
    val detailTitleText = 32.sp
    val highlightTitleText = 34.sp
}

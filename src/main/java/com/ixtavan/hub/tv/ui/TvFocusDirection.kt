/*
 * The four directional-pad directions a focus move can take.
 */
package com.ixtavan.hub.tv.ui

internal enum class TvFocusDirection {
    LEFT, RIGHT, UP, DOWN
}

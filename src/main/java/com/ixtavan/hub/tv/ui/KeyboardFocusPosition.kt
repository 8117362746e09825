package com.ixtavan.hub.tv.ui

/**
 * A key's place in the keyboard grid: its row and its column within that row.
 */
data class KeyboardFocusPosition(val row: Int, val column: Int)

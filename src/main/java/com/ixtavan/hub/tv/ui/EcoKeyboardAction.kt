/*
 * Lists the kinds of press an on-screen keyboard key can carry.
 */
package com.ixtavan.hub.tv.ui

enum class EcoKeyboardAction {
    CHARACTER,
    SPACE,
    BACKSPACE,
    CLEAR,
    SWITCH_LAYOUT,
    CONFIRM,
    CLOSE
}

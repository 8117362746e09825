/*
 * Names the three keyboard modes: text, numeric and password.
 */
package com.ixtavan.hub.tv.ui

enum class EcoKeyboardMode {
    TEXT,
    NUMERIC,
    PASSWORD
}

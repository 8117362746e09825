/*
 * Pairs a key's shown label with its action; character defaults to null.
 */
package com.ixtavan.hub.tv.ui

data class EcoKeyboardKey(
    val label: String,
    val action: EcoKeyboardAction,
    val character: Char? = null
)

/*
 * Folds titles to a comparable key.
 */
package com.ixtavan.hub.tv.data

import java.text.Normalizer

object WatchStateTitleNormalizer {
    /**
     * "Café—Noir!" loses its accent, is lowercased, and has each non-alphanumeric run turned into
     * one space, giving "cafe noir".
     */
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase()
        .replace("[^a-z0-9]+".toRegex(), " ")
        .trim()
        .replace("\\s+".toRegex(), " ")
}

@file:JvmName("PlayerSectionKt")

package com.ixtavan.hub.tv.data

/**
 * Maps item-type aliases to their canonical catalog item type; unknown values give null.
 */
internal fun normalizedCatalogItemType(value: String): String? =
    when (value.trim().uppercase()) {
        "LIVE", "CHANNEL", "LIVE_CHANNEL" -> "LIVE_CHANNEL"
        "VOD", "MOVIE" -> "MOVIE"
        "SERIES" -> "SERIES"
        "EPISODE" -> "EPISODE"
        else -> null
    }

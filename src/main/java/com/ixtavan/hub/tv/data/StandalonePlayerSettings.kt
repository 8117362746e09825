package com.ixtavan.hub.tv.data

/** Regras técnicas do reprodutor autônomo. */
data class StandalonePlayerSettings(
    val completedThresholdPercent: Int,
    val controlCheckSeconds: Int,
    val catalogRefreshSeconds: Int,
    val maxCatalogBytes: Int,
    val maxImageCacheBytes: Int,
    val easyModeEnabled: Boolean = false,
    val recommendedItemIds: List<String> = emptyList(),
)

package com.ixtavan.hub.tv.data

internal data class CatalogSyncFailure(
    val stage: CatalogSyncFailureStage,
    val category: CatalogSyncErrorCategory,
    val configuredLimitBytes: Long? = null,
    val observedBytes: Long? = null
)

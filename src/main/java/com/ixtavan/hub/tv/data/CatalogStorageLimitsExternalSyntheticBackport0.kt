package com.ixtavan.hub.tv.data

internal class `CatalogStorageLimits$$ExternalSyntheticBackport0`
